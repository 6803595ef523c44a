package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * The game's canvas. States 1 and 2 show the splash and the loading screen while GameMidlet3
 * builds the rest; in state 0 it shows the race (track, bike, message and clock) or, between
 * pauseRendering and resumeRendering, the menus that RaceGame paints. Keys drive the physics by
 * control scheme in a race and go to RaceGame in the menus.
 */
public class Canvas2D extends Canvas implements CommandListener {

    /**
     * Heights of the icons in /icons.png, one cell each: 2 up arrow, 3 down arrow, 5 to 7 places
     * one to three, 8 locked option, 9 other arrow. iconHeights is the same table.
     */
    public static int[] metrics;
    public static int[] iconHeights;

    /** Widths of the icons; spriteWidths is the same table. */
    public static int[] iconWidths;
    public static int[] spriteWidths;

    /** Cursor frames 0 to 30, six to a row, each cursorWidth by cursorHeight. */
    public Image cursorImage;
    public int cursorWidth;
    public int cursorHeight;

    /** False while the menus are over the race: the clock and the message are not drawn. */
    public boolean gameVisible = true;

    /** Per control scheme 1 and 2: the keys for gas, brake, lean forward and lean back. */
    private static final int[][] SCHEME_KEYS = {
        { KEY_NUM1, KEY_NUM4, KEY_NUM6, KEY_NUM5 }, { KEY_NUM3, KEY_NUM6, KEY_NUM5, KEY_NUM4 } };

    private GameMidlet3 midlet;
    private MathUtil2 physics;
    private RaceGame menu;
    private int state;
    private boolean menuMode;
    Command menuCommand = new Command("Меню", Command.SCREEN, 1);

    private Image icons;
    private Image splash;
    private Image wheel;
    private Image engine;
    private Image helmet;

    /** The Graphics of the paint in progress, for the track's drawing calls. */
    private Graphics graphics;
    /** Where the camera point falls on the screen, and the camera point in file pixels. */
    private int originX;
    private int originY;
    private int cameraX;
    private int cameraY;
    /** Camera bias in thousandths of the screen. */
    private int viewX;
    private int viewY;

    String message;
    private int messageTime;
    private long messageEnd;

    private int scheme;
    private boolean joystick;
    private int keys;
    private int touchKeys;
    private Timer timer = new Timer();
    private MenuLabel repeat;

    static {
        MultiME.classLoaded("dt");
    }

    public Canvas2D(GameMidlet3 midlet) {
        this.midlet = midlet;
        icons = load("/icons.png");
        splash = load("/splash.png");
        wheel = load("/wheel.png");
        engine = load("/engine.png");
        helmet = load("/helmet.png");
        cursorImage = load("/cursor.png");
        if (cursorImage == null) {
            cursorImage = Image.createImage(72, 72);
        }
        cursorWidth = cursorImage.getWidth() / 6;
        cursorHeight = cursorImage.getHeight() / 6;
        metrics = new int[10];
        iconWidths = new int[10];
        for (int i = 0; i < 10; i++) {
            metrics[i] = icons == null ? 9 : icons.getHeight();
            iconWidths[i] = icons == null ? 9 : icons.getWidth() / 10;
        }
        iconHeights = metrics;
        spriteWidths = iconWidths;
    }

    private static Image load(String name) {
        try {
            return MultiME.createImage(name, "dt");
        } catch (IOException e) {
            return null;
        }
    }

    public void setScreen(MathUtil2 physics) {
        this.physics = physics;
    }

    public void setScreen(RaceGame menu) {
        this.menu = menu;
    }

    /** 1 splash, 2 loading, 0 the game. */
    public void setState(int state) {
        this.state = state;
        repaint();
    }

    public void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** The message is shown for ms milliseconds from the next paint on. */
    public void showMessage(String text, int ms) {
        message = text;
        messageTime = ms;
        messageEnd = 0L;
    }

    /** Lets go of every held key; the message stays. */
    public void resetView() {
        keys = 0;
        touchKeys = 0;
        physics.setKeys(0);
    }

    /** The menus take over the canvas. */
    public void pauseRendering() {
        menuMode = true;
        removeCommand(menuCommand);
        resetView();
    }

    /** Back to the race. */
    public void resumeRendering() {
        stopRepeat();
        menuMode = false;
        addCommand(menuCommand);
    }

    /** The detail flags that can be honoured: textures need their images. */
    public int mapKey(int flags) {
        return flags & ((helmet != null ? 2 : 0) | (wheel != null && engine != null ? 1 : 0));
    }

    /** 0 arrows with 1, 3, 7 and 9 combined; 1 keys 1, 4, 6, 5; 2 keys 3, 6, 5, 4. */
    public void setControlScheme(int scheme) {
        this.scheme = scheme;
        keys = 0;
    }

    public void setJoystickEnabled(boolean on) {
        joystick = on && hasPointerEvents();
    }

    /** A repeat of a held key in the menus; MenuLabel timer tasks call it. */
    public void handleKey(int keyCode) {
        if (menuMode && menu != null) {
            menu.handleKey(keyCode);
            repaint();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == menuCommand) {
            if (!menuMode) {
                midlet.gameToMenu();
            }
        } else if (menu != null) {
            menu.onCommand(command, displayable);
        }
    }

    protected void keyPressed(int keyCode) {
        if (menuMode) {
            if (menu != null) {
                menu.handleGameAction(keyCode);
                stopRepeat();
                repeat = new MenuLabel(keyCode, midlet);
                timer.schedule(repeat, 400L, 120L);
                repaint();
            }
            return;
        }
        keys |= actions(keyCode);
        physics.setKeys(keys | touchKeys);
    }

    protected void keyReleased(int keyCode) {
        stopRepeat();
        keys &= ~actions(keyCode);
        if (physics != null && !menuMode) {
            physics.setKeys(keys | touchKeys);
        }
    }

    private void stopRepeat() {
        if (repeat != null) {
            repeat.cancel();
            repeat = null;
        }
    }

    /** The physics keys (MathUtil2.KEY_ bits) a key stands for in the control scheme. */
    private int actions(int keyCode) {
        if (scheme > 0) {
            int bits = 0;
            for (int i = 0; i < 4; i++) {
                if (SCHEME_KEYS[scheme - 1][i] == keyCode) {
                    bits |= 1 << i;
                }
            }
            return bits;
        }
        switch (keyCode) {
            case KEY_NUM1:
                return MathUtil2.KEY_GAS | MathUtil2.KEY_BACK;
            case KEY_NUM3:
                return MathUtil2.KEY_GAS | MathUtil2.KEY_FORWARD;
            case KEY_NUM7:
                return MathUtil2.KEY_BRAKE | MathUtil2.KEY_BACK;
            case KEY_NUM9:
                return MathUtil2.KEY_BRAKE | MathUtil2.KEY_FORWARD;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        return action == UP ? MathUtil2.KEY_GAS : action == DOWN ? MathUtil2.KEY_BRAKE
                : action == RIGHT ? MathUtil2.KEY_FORWARD : action == LEFT ? MathUtil2.KEY_BACK : 0;
    }

    /**
     * The joystick: the upper half of the screen is gas, the lower half brake, the left and right
     * thirds lean back and forward.
     */
    protected void pointerPressed(int x, int y) {
        if (!joystick || menuMode) {
            return;
        }
        touchKeys = (y < getHeight() / 2 ? MathUtil2.KEY_GAS : MathUtil2.KEY_BRAKE)
                | (x < getWidth() / 3 ? MathUtil2.KEY_BACK : x > getWidth() * 2 / 3 ? MathUtil2.KEY_FORWARD : 0);
        physics.setKeys(keys | touchKeys);
    }

    protected void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        touchKeys = 0;
        if (physics != null && !menuMode) {
            physics.setKeys(keys);
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (state != 0) {
            g.setColor(state == 1 ? 0 : 0xFFFFFF);
            g.fillRect(0, 0, w, h);
            if (state == 1 && splash != null) {
                g.drawImage(splash, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (state == 2) {
                g.setColor(0);
                g.drawString("Загрузка...", w / 2, h / 2 - 12, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawRect(w / 8, h / 2, w * 3 / 4, 6);
                g.fillRect(w / 8, h / 2, w * 3 / 4 * GameMidlet3.initStep / GameMidlet3.MAX_INIT_STEPS, 6);
            }
        } else if (menuMode) {
            if (menu != null) {
                menu.paintFrame(g);
            }
        } else {
            drawScene(g);
        }
    }

    /**
     * The sky, the track and the bike, with the message and the clock while gameVisible. The clip
     * is left on the whole canvas.
     */
    public void drawScene(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xE8F0FF);
        g.fillRect(0, 0, w, h);
        if (physics == null) {
            return;
        }
        graphics = g;
        cameraX = physics.cameraX >> 14;
        cameraY = physics.cameraY >> 14;
        originX = w / 2 + viewX * w / 1000;
        originY = h / 2 + viewY * h / 1000;
        Track2 level = physics.track;
        level.moveCamera(cameraX - originX, cameraX - originX + w);
        if (Track2.perspectiveEnabled) {
            level.paintAt(this, physics.cameraX, physics.cameraY);
        } else {
            level.paint(this);
        }
        drawBike(g);
        if (gameVisible) {
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            long ms = midlet.gameTime;
            g.drawString(two(ms / 60000L) + ":" + two(ms / 1000L % 60L) + "." + two(ms / 10L % 100L),
                    w - 2, 2, Graphics.TOP | Graphics.RIGHT);
            if (message != null) {
                long now = System.currentTimeMillis();
                if (messageEnd == 0L) {
                    messageEnd = now + messageTime;
                }
                if (now > messageEnd) {
                    message = null;
                } else {
                    g.drawString(message, w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        g.setClip(0, 0, w, h);
    }

    private static String two(long n) {
        return n < 10L ? "0" + n : "" + n;
    }

    private int screenX(int worldX) {
        return originX + (worldX >> 14) - cameraX;
    }

    private int screenY(int worldY) {
        return originY - (worldY >> 14) + cameraY;
    }

    private void line(Graphics g, MenuLabel a, MenuLabel b) {
        g.drawLine(screenX(a.positionX), screenY(a.positionY), screenX(b.positionX), screenY(b.positionY));
    }

    /** The bike and the rider, with textures where the physics' detail flags ask for them. */
    private void drawBike(Graphics g) {
        MenuLabel[] p = physics.score.slots;
        int details = mapKey(physics.details);
        int r = MathUtil2.radii[0] >> 14;
        g.setColor(0x202020);
        line(g, p[MathUtil2.REAR], p[MathUtil2.ENGINE]);
        line(g, p[MathUtil2.ENGINE], p[MathUtil2.BAR]);
        line(g, p[MathUtil2.BAR], p[MathUtil2.FRONT]);
        line(g, p[MathUtil2.SEAT], p[MathUtil2.ENGINE]);
        line(g, p[MathUtil2.SEAT], p[MathUtil2.BAR]);
        for (int i = MathUtil2.REAR; i <= MathUtil2.FRONT; i++) {
            if ((details & 1) != 0) {
                g.drawImage(wheel, screenX(p[i].positionX), screenY(p[i].positionY), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawArc(screenX(p[i].positionX) - r, screenY(p[i].positionY) - r, r * 2, r * 2, 0, 360);
            }
        }
        if ((details & 1) != 0) {
            g.drawImage(engine, screenX(p[MathUtil2.ENGINE].positionX), screenY(p[MathUtil2.ENGINE].positionY),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        MenuLabel seat = p[MathUtil2.SEAT];
        MenuLabel head = p[MathUtil2.HEAD];
        int shoulderX = screenX(head.positionX) + (screenX(seat.positionX) - screenX(head.positionX)) / 3;
        int shoulderY = screenY(head.positionY) + (screenY(seat.positionY) - screenY(head.positionY)) / 3;
        g.setColor(0x2040C0);
        line(g, seat, head);
        g.drawLine(shoulderX, shoulderY, screenX(p[MathUtil2.BAR].positionX),
                screenY(p[MathUtil2.BAR].positionY));
        line(g, seat, p[MathUtil2.ENGINE]);
        int hr = MathUtil2.radii[2] >> 14;
        if ((details & 2) != 0) {
            g.drawLine(screenX(seat.positionX) + 1, screenY(seat.positionY), screenX(head.positionX) + 1,
                    screenY(head.positionY));
            g.drawImage(helmet, screenX(head.positionX), screenY(head.positionY), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawArc(screenX(head.positionX) - hr, screenY(head.positionY) - hr, hr * 2, hr * 2, 0, 360);
        }
    }

    /** Draws one icon cell of /icons.png and restores the clip. */
    public void drawIcon(Graphics g, int index, int x, int y) {
        if (icons == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, iconWidths[index], metrics[index]);
        g.drawImage(icons, x - index * iconWidths[index], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** The track's colour calls, during drawScene. */
    public void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /** A track line in file pixels, y up. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(originX + x1 - cameraX, originY - y1 + cameraY, originX + x2 - cameraX,
                originY - y2 + cameraY);
    }

    /** The start flag at a track point. */
    public void moveTo(int x, int y) {
        flag(x, y, 0x00A000);
    }

    /** The finish flag at a track point. */
    public void lineTo(int x, int y) {
        flag(x, y, 0xD00000);
    }

    private void flag(int x, int y, int colour) {
        int sx = originX + x - cameraX;
        int sy = originY - y + cameraY;
        graphics.setColor(0);
        graphics.drawLine(sx, sy, sx, sy - 24);
        graphics.setColor(colour);
        graphics.fillRect(sx + 1, sy - 24, 10, 7);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dt");
    }

    public static void staticSuperCleaningRoutine() {
        metrics = null;
        iconHeights = null;
        iconWidths = null;
        spriteWidths = null;
    }
}
