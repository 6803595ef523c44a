package unnamed;

import multime.MultiME;

/**
 * The physics of a race. The bike and its rider are six points in world 16.16 fixed point (a file
 * pixel is 16384, y points up), held in the slots of a Score with their velocities, per second.
 * Each step advances 20 ms: gravity, the engine and the brakes act on the wheels that touch the
 * track, leaning turns the bike and moves the rider, stiff links keep the points together, and
 * Track2.collide stops them at the track.
 */
public class MathUtil2 {

    /**
     * Collision radius per class in world 16.16: 0 the wheels, 1 the frame and the rider's body,
     * 2 the helmet. Each stays above the 0.3 band Track2 puts around it.
     */
    public static int[] radii;

    /** Slots of the points in Score.slots. */
    public static final int REAR = 0, FRONT = 1, ENGINE = 2, SEAT = 3, BAR = 4, HEAD = 5;

    /** Bits of setKeys; several may be held at once. */
    public static final int KEY_GAS = 1, KEY_BRAKE = 2, KEY_FORWARD = 4, KEY_BACK = 8;

    /** One step is 20 ms, in 16.16 seconds, moved in parts of 5 ms, halved down to 0.3 ms. */
    private static final int STEP = 1311;
    private static final int SUBSTEP = 328;
    private static final int MIN_SUBSTEP = 20;

    private static final int GRAVITY = 30 << 16;
    /** The brakes' pull on the whole bike, shared by the wheels on the track. */
    private static final int BRAKE = 25 << 16;
    /** Leaning pushes the wheels apart across the bike, up to a turn of MAX_TURN per second. */
    private static final int LEAN_PUSH = 60 << 16;
    private static final int MAX_TURN = 4 << 16;
    /** Normal speeds above these break the bike when a wheel lands alone. */
    private static final int FRONT_LANDING = 24 << 16;
    private static final int REAR_LANDING = 34 << 16;
    /** Outward speed after a contact, so a resting point does not sink through the band. */
    private static final int LIFT = 32768;
    private static final int BOUNCE = 6554;

    /**
     * Per league (100cc, 175cc, 220cc, 325cc): the engine's pull on the whole bike, per second
     * squared, and the top speed of the rear wheel, per second.
     */
    private static final int[][] LEAGUES = {
        { 10 << 16, 22 << 16 }, { 13 << 16, 26 << 16 }, { 16 << 16, 30 << 16 }, { 20 << 16, 35 << 16 } };

    /** Collision class of each point. */
    private static final int[] CLASS = { 0, 0, 1, 1, 1, 2 };

    /** The points at the start, relative to the rear wheel. */
    private static final int[][] LAYOUT = {
        { 0, 0 }, { 491520, 0 }, { 242483, 45875 }, { 157286, 209715 }, { 393216, 196608 },
        { 222822, 412877 } };

    /** Links between two points, with the share of their error corrected per pass. */
    private static final int[][] LINKS = {
        { REAR, FRONT, 58982 }, { REAR, ENGINE, 39322 }, { FRONT, ENGINE, 39322 },
        { ENGINE, SEAT, 58982 }, { ENGINE, BAR, 58982 }, { SEAT, BAR, 58982 },
        { REAR, SEAT, 39322 }, { FRONT, BAR, 39322 }, { SEAT, HEAD, 58982 }, { BAR, HEAD, 45875 } };

    /** The link from the handlebar to the helmet: leaning forward shortens it. */
    private static final int ARMS = 9;

    /** Room left of and right of the bike that Track2.moveTo keeps in view. */
    private static final int MARGIN = 5 << 16;

    public Score score;
    public Track2 track;

    /** Set before step reports a finish: the front wheel was on the track as it crossed. */
    public boolean frontOk;

    /** Detail flags the canvas draws with: 2 textured rider, 1 textured bike. */
    public int details = 3;

    /** The point the camera looks at, world 16.16, moved by update. */
    public int cameraX;
    public int cameraY;

    private boolean crashed;
    private boolean finished;

    /** Lean from -65536 (back) to 65536 (forward). */
    private int lean;

    private boolean activeCamera = true;
    private int mode;
    /** The keys held now, as KEY_ bits. */
    int keys;
    private int league;
    private int nextLeague;
    private boolean running;
    private int raceState;

    private int[] rest = new int[LINKS.length];
    /** Substeps left in which a point counts as on the track, and that contact's unit normal. */
    private int[] ground = new int[6];
    private int[] normalX = new int[6];
    private int[] normalY = new int[6];

    private int[] savedX = new int[6];
    private int[] savedY = new int[6];
    private int[] savedVX = new int[6];
    private int[] savedVY = new int[6];
    private int savedLean;
    private int[] hits = new int[6];

    /** Track limits in world units: leaving them is a hard crash. */
    private int trackLeft;
    private int trackRight;
    private int trackBottom;

    static {
        MultiME.classLoaded("du");
        radii = new int[] { 111411, 32768, 65536 };
    }

    public MathUtil2(Track2 track) {
        this.track = track;
        score = new Score();
        for (int i = 0; i < LINKS.length; i++) {
            rest[i] = length(LAYOUT[LINKS[i][1]][0] - LAYOUT[LINKS[i][0]][0],
                    LAYOUT[LINKS[i][1]][1] - LAYOUT[LINKS[i][0]][1]);
        }
        resetPhysics(true);
        reset();
    }

    /** Length of a 16.16 vector in 16.16; 0 only for a zero vector. */
    public static int length(int x, int y) {
        long n = (long) x * x + (long) y * y;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Quick estimate of the length for drawing: the longer side plus three eighths of the shorter,
     * within 7 percent, never shorter than the longer side.
     */
    public static int distance(int dx, int dy) {
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;
        return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
    }

    /** Rounded to the nearest, so that small speeds move a point alike in both directions. */
    private static int mul(int a, int b) {
        return (int) ((long) a * b + 32768 >> 16);
    }

    private static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Mode 1 lets the race run; until GameMidlet3 sets it, step only holds the clock. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** On, the camera runs ahead of the bike in the way it moves; off, it stays on the bike. */
    public void setActiveCamera(boolean on) {
        activeCamera = on;
    }

    /** The 3-D road: drawn in depth, and the bike rides one level unit into it. */
    public void setPerspective(boolean on) {
        Track2.perspectiveEnabled = on;
    }

    /** The league's bike is taken at the next reset of the race. */
    public void setLeague(int league) {
        nextLeague = league;
    }

    /** The keys held now, as KEY_ bits. */
    public void setKeys(int keys) {
        this.keys = keys;
    }

    /** The detail flags the canvas can honour. */
    public void applyKey(int flags) {
        details = flags;
    }

    /**
     * 0 when no race runs (menus after reset), 4 while a race goes on, 1 or 2 after its finish, 3
     * after a crash and 5 after a hard crash. The detail flags are never 4, so GameMidlet3 hands
     * them on again each frame of a race.
     */
    public int getState() {
        return raceState;
    }

    public boolean isRunning() {
        return running;
    }

    /** The menus are shown: no race runs until the next reset. */
    public void reset() {
        running = false;
        raceState = 0;
        keys = 0;
    }

    /** Clears the state of the last race; resetPhysics does it too. */
    public void prepareRace() {
        crashed = false;
        finished = false;
        frontOk = false;
        raceState = 4;
    }

    public void restartRace(boolean moveCamera) {
        resetPhysics(moveCamera);
    }

    /**
     * A new run on the level Track2 holds now: the bike stands still at the file's start, with
     * the league last set. With moveCamera the camera is put on it at once.
     */
    public void resetPhysics(boolean moveCamera) {
        prepareRace();
        league = nextLeague;
        lean = 0;
        score.resetScore();
        int startX = track.getStartX();
        int startY = track.getStartY();
        for (int i = 0; i < 6; i++) {
            score.slots[i].positionX = startX + LAYOUT[i][0];
            score.slots[i].positionY = startY + LAYOUT[i][1];
            ground[i] = 0;
        }
        RoadProfile road = track.level;
        trackLeft = road.points[0][0] << 1;
        trackRight = road.points[road.pointCount - 1][0] << 1;
        trackBottom = Integer.MAX_VALUE;
        for (int i = 0; i < road.pointCount; i++) {
            trackBottom = Math.min(trackBottom, road.points[i][1] << 1);
        }
        trackBottom -= 40 << 16;
        moveView();
        if (moveCamera) {
            cameraX = centreX();
            cameraY = centreY();
        }
        running = true;
    }

    private int centreX() {
        return (score.slots[REAR].positionX >> 1) + (score.slots[FRONT].positionX >> 1);
    }

    private int centreY() {
        return (score.slots[REAR].positionY >> 1) + (score.slots[FRONT].positionY >> 1);
    }

    /** Once per drawn frame: moves the camera a quarter of the way to where it should look. */
    public void update() {
        int targetX = centreX();
        int targetY = centreY();
        if (activeCamera) {
            MenuLabel seat = score.slots[SEAT];
            targetX += Math.max(-(12 << 16), Math.min(12 << 16, seat.velocityX >> 1));
            targetY += Math.max(-(6 << 16), Math.min(6 << 16, seat.velocityY >> 2));
        }
        cameraX += (targetX - cameraX) >> 2;
        cameraY += (targetY - cameraY) >> 2;
    }

    /**
     * One 20 ms step: 0 riding, 4 before the start line (the clock is held), 1 the finish, 2 the
     * finish crossed in the first half of the step, 3 crashed (until the restart), 5 off the track.
     */
    public int step() {
        if (!running || mode != 1) {
            return 4;
        }
        if (raceState == 5) {
            return 5;
        }
        MenuLabel front = score.slots[FRONT];
        int lastFrontX = front.positionX;
        int remaining = STEP;
        int h = SUBSTEP;
        while (remaining > 0) {
            if (h > remaining) {
                h = remaining;
            }
            if (leftTrack()) {
                crashed = true;
                raceState = 5;
                return 5;
            }
            save();
            if (advance(h, h <= MIN_SUBSTEP)) {
                remaining -= h;
                if (h < SUBSTEP) {
                    h <<= 1;
                }
            } else {
                restore();
                h >>= 1;
            }
        }
        if (crashed) {
            raceState = 3;
            return 3;
        }
        if (finished) {
            return 0;
        }
        int finishX = track.getFinishLineX();
        if (front.positionX >= finishX) {
            finished = true;
            frontOk = ground[FRONT] > 0;
            raceState = (finishX - lastFrontX) < ((front.positionX - lastFrontX) >> 1) ? 2 : 1;
            return raceState;
        }
        return track.getProgress(front.positionX) < 0 ? 4 : 0;
    }

    private boolean leftTrack() {
        MenuLabel[] p = score.slots;
        return p[REAR].positionY < trackBottom || p[REAR].positionX - MARGIN <= trackLeft
                || p[FRONT].positionX + MARGIN >= trackRight;
    }

    private void save() {
        for (int i = 0; i < 6; i++) {
            MenuLabel p = score.slots[i];
            savedX[i] = p.positionX;
            savedY[i] = p.positionY;
            savedVX[i] = p.velocityX;
            savedVY[i] = p.velocityY;
        }
        savedLean = lean;
    }

    private void restore() {
        for (int i = 0; i < 6; i++) {
            MenuLabel p = score.slots[i];
            p.positionX = savedX[i];
            p.positionY = savedY[i];
            p.velocityX = savedVX[i];
            p.velocityY = savedVY[i];
        }
        lean = savedLean;
    }

    /**
     * Moves everything by h seconds. Returns false, leaving the state for restore, when a point
     * would sink into the track and h may still be halved; with force it pushes the point out.
     */
    private boolean advance(int h, boolean force) {
        MenuLabel[] p = score.slots;
        drive(h);
        for (int i = 0; i < 6; i++) {
            p[i].velocityY -= mul(GRAVITY, h);
            p[i].positionX += mul(p[i].velocityX, h);
            p[i].positionY += mul(p[i].velocityY, h);
        }
        for (int pass = 0; pass < 4; pass++) {
            for (int l = 0; l < LINKS.length; l++) {
                int target = l == ARMS ? rest[l] - mul(rest[l] >> 2, lean) : rest[l];
                pull(p[LINKS[l][0]], p[LINKS[l][1]], target, LINKS[l][2]);
            }
        }
        for (int i = 0; i < 6; i++) {
            p[i].velocityX = div(p[i].positionX - savedX[i], h);
            p[i].velocityY = div(p[i].positionY - savedY[i], h);
        }
        moveView();
        for (int i = 0; i < 6; i++) {
            hits[i] = track.collide(p[i], CLASS[i]);
            if (hits[i] == 0 && !force) {
                return false;
            }
            if (hits[i] != 2) {
                int len = length(track.hitX, track.hitY);
                normalX[i] = div(track.hitX, len);
                normalY[i] = div(track.hitY, len);
            }
        }
        boolean wrecked = false;
        for (int i = 0; i < 6; i++) {
            if (hits[i] == 2) {
                if (ground[i] > 0) {
                    ground[i]--;
                }
                continue;
            }
            int speed = mul(p[i].velocityX, normalX[i]) + mul(p[i].velocityY, normalY[i]);
            if (CLASS[i] != 0) {
                wrecked = true;
            } else if (!finished && ground[1 - i] == 0 && -speed > (i == FRONT ? FRONT_LANDING : REAR_LANDING)) {
                wrecked = true;
            }
            int out = hits[i] == 0 ? 3 << 16 : LIFT - mul(speed, BOUNCE);
            if (CLASS[i] != 0) {
                // The body scrapes along the track.
                p[i].velocityX -= p[i].velocityX >> 3;
                p[i].velocityY -= p[i].velocityY >> 3;
            }
            p[i].velocityX += mul(out - speed, normalX[i]);
            p[i].velocityY += mul(out - speed, normalY[i]);
            ground[i] = 4;
        }
        if (wrecked && !finished) {
            crashed = true;
        }
        return true;
    }

    /** Moves two points along their link so that its length comes closer to target. */
    private static void pull(MenuLabel a, MenuLabel b, int target, int share) {
        int dx = b.positionX - a.positionX;
        int dy = b.positionY - a.positionY;
        int len = length(dx, dy);
        if (len == 0) {
            return;
        }
        int error = mul(div(len - target, len), share) >> 1;
        int mx = mul(dx, error);
        int my = mul(dy, error);
        a.positionX += mx;
        a.positionY += my;
        b.positionX -= mx;
        b.positionY -= my;
    }

    /** Engine, brakes and leaning for h seconds, from the keys held; nothing after a crash. */
    private void drive(int h) {
        if (crashed) {
            return;
        }
        MenuLabel[] p = score.slots;
        int axisX = p[FRONT].positionX - p[REAR].positionX;
        int axisY = p[FRONT].positionY - p[REAR].positionY;
        int len = length(axisX, axisY);
        axisX = div(axisX, len);
        axisY = div(axisY, len);
        if ((keys & KEY_GAS) != 0 && ground[REAR] > 0) {
            // The pull moves the whole bike: six points' worth, given to the rear wheel.
            roll(p[REAR], REAR, axisX, axisY, mul(LEAGUES[league][0] * 6, h), LEAGUES[league][1]);
        }
        if ((keys & KEY_BRAKE) != 0) {
            for (int i = REAR; i <= FRONT; i++) {
                if (ground[i] > 0) {
                    roll(p[i], i, axisX, axisY, mul(BRAKE * 3, h), 0);
                }
            }
        }
        int wanted = (keys & KEY_FORWARD) != 0 ? 65536 : (keys & KEY_BACK) != 0 ? -65536 : 0;
        int change = mul(4 << 16, h);
        lean = wanted > lean ? Math.min(wanted, lean + change) : Math.max(wanted, lean - change);
        if (wanted != 0) {
            // Turning speed of the bike, positive nose up.
            int turn = div(mul(p[FRONT].velocityY - p[REAR].velocityY, axisX)
                    - mul(p[FRONT].velocityX - p[REAR].velocityX, axisY), len);
            if (wanted < 0 ? turn < MAX_TURN : turn > -MAX_TURN) {
                // With both wheels down leaning only shifts the weight; it cannot lift a wheel.
                int push = mul(ground[REAR] > 0 && ground[FRONT] > 0 ? LEAN_PUSH * 2 / 5 : LEAN_PUSH, h);
                push = wanted < 0 ? push : -push;
                p[FRONT].velocityX -= mul(push, axisY);
                p[FRONT].velocityY += mul(push, axisX);
                p[REAR].velocityX += mul(push, axisY);
                p[REAR].velocityY -= mul(push, axisX);
            }
        }
    }

    /**
     * Changes a wheel's speed along the track by at most dv, towards top (forwards), or towards
     * standing still when top is 0.
     */
    private void roll(MenuLabel wheel, int i, int axisX, int axisY, int dv, int top) {
        int alongX = normalY[i];
        int alongY = -normalX[i];
        if (mul(alongX, axisX) + mul(alongY, axisY) < 0) {
            alongX = -alongX;
            alongY = -alongY;
        }
        int speed = mul(wheel.velocityX, alongX) + mul(wheel.velocityY, alongY);
        int change = top > speed ? Math.min(dv, top - speed) : Math.max(-dv, top - speed);
        if (top > 0 && change < 0) {
            return;
        }
        wheel.velocityX += mul(change, alongX);
        wheel.velocityY += mul(change, alongY);
    }

    /** Keeps Track2's window of track points, and the shadow under the bike, on the bike. */
    private void moveView() {
        MenuLabel[] p = score.slots;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < 6; i++) {
            left = Math.min(left, p[i].positionX);
            right = Math.max(right, p[i].positionX);
        }
        track.moveTo(left - MARGIN, right + MARGIN, Math.min(p[REAR].positionY, p[FRONT].positionY) - radii[0]);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("du");
        radii = new int[] { 111411, 32768, 65536 };
    }

    public static void staticSuperCleaningRoutine() {
        radii = null;
    }
}
