/*
 * Shows a textured, rotatable earth in an OpenGL canvas, draws climate locations as small colored
 * spheres on it, and lets the user hover over, click or right-click a location to report it to
 * listeners. The GL event methods run each frame: init loads the texture and the legend overlay,
 * reshape sets an orthographic projection and lays out the legend, and display draws the whole
 * scene on every animator tick. The AWT mouse and key handlers only record cursor positions, flags
 * and view offsets. The next frame reads them, picks the location under the cursor from a
 * color-coded pass, and then clears the flags. The view rotation is shared between the input
 * handlers and the render thread through a matrix guarded by a lock.
 */
package de.syvalio.climate.gui.select.ogl;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.DebugGL3;
import com.jogamp.opengl.DebugGL3bc;
import com.jogamp.opengl.DebugGL4;
import com.jogamp.opengl.DebugGL4bc;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.Overlay;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;

import de.syvalio.climate.config.Config;
import de.syvalio.climate.config.Version;
import de.syvalio.climate.data.ClimateLocation;
import de.syvalio.climate.data.ReadData;
import de.syvalio.climate.data.Region;
import de.syvalio.climate.data.WeatherFile;
import de.syvalio.climate.gui.select.LocationListener;
import de.syvalio.climate.gui.select.ogl.svgl.Projection;
import de.syvalio.climate.gui.select.ogl.svgl.SVGReader;
import de.syvalio.climate.gui.select.ogl.svgl.Vertex3f;
import de.syvalio.climate.gui.util.Euler;
import de.syvalio.gui.translation.Translator;
import de.syvalio.gui.util.GuiUtil;
import de.syvalio.util.EdtUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * One shared instance, created by getInstance or initialize, serves as the canvas, as its own GL
 * listener and as its own mouse listener; asComponent hands out the canvas itself.
 */
public class DefaultGlobe extends GLCanvas
        implements GLEventListener, MouseWheelListener, MouseMotionListener, MouseListener, Globe {

    /**
     * Radius of the drawn earth sphere. Each location's unit-sphere position from getXYZGlobe is
     * multiplied by it, and the SVG reader is built with it so its lines lie on the same sphere.
     */
    static final float                    RADIUS                         = 6.378f;
    private static final long             serialVersionUID               = 278601194399047698L;

    private static final Logger           logger                         = LoggerFactory
                                                                                 .getLogger(DefaultGlobe.class);

    /**
     * Vector map read once in the constructor and drawn by the reader over the sphere each frame.
     * The two PNG images below are the sphere texture; the small one is used when the card's
     * maximum texture size is below the threshold.
     */
    private static final String           TEXTURE                        =
                                                                                 "map.svg";
    private static final String           TEXTURE_OUTLINE                =
                                                                                 "map-noBorder-noRiver.png";
    private static final String           TEXTURE_OUTLINE_SMALL          =
                                                                                 "map-noBorder-noRiver-small.png";

    private static final Color            DEFAULT_BACKGROUND_COLOR       =
                                                                                 new Color(240, 240, 240);
    /**
     * Compared against GL_MAX_TEXTURE_SIZE in init. A card reporting less than this (2048 unless
     * the system property gives another value) gets the small texture image.
     */
    private static final int              TEXTURE_SIZE_THRESHOLD         =
                                                                                 Integer.getInteger(
                                                                                                      "de.syvalio.climate.TEXTURE_SIZE_THRESHOLD",
                                                                                                      2048);

    /**
     * Set with -DDEBUG_GL=true; init then wraps the GL object in the matching debug pipeline.
     */
    private static final boolean          DEBUG_GL                       =
                                                                                 Boolean.getBoolean("DEBUG_GL");

    /**
     * Frames per second for the animator. Each frame redraws the scene and processes pending mouse
     * input, so this is also how often hovering and clicks are checked.
     */
    private static final int              FRAME_RATE                     = 25;
    /**
     * Subdivisions of the earth sphere around and along its axis.
     */
    private static final int              SLICES                         = 64;
    private static final int              STACKS                         = 64;

    /**
     * Fill of the selected location and also the color the picking step compares against, so a
     * pixel with exactly this color under the cursor means the selected location.
     */
    private static final Color            LOCATION_COLOR_SELECTED        =
                                                                                 new Color(
                                                                                                     0f,
                                                                                                     229 / 255f,
                                                                                                     48 / 255f);
    /**
     * Float component arrays for glColor3fv, computed once so drawLocations allocates none for
     * these colors.
     */
    private static final float[]          LOCATION_COLOR_SELECTED_ARRAY  =
                                                                                 LOCATION_COLOR_SELECTED
                                                                                                        .getColorComponents(null);
    private static final Color            LOCATION_COLOR_USER            =
                                                                                 new Color(
                                                                                                     191,
                                                                                                     38,
                                                                                                     46,
                                                                                                     255);
    private static final float[]          LOCATION_COLOR_USER_ARRAY      =
                                                                                 LOCATION_COLOR_USER.getColorComponents(null);
    private static final Color            LOCATION_COLOR_DLC             =
                                                                                 new Color(
                                                                                                     128,
                                                                                                     128,
                                                                                                     128);
    private static final float[]          LOCATION_COLOR_DLC_ARRAY       =
                                                                                 LOCATION_COLOR_DLC.getColorComponents(null);
    private static final Color            LOCATION_COLOR_DEFAULT         =
                                                                                 new Color(
                                                                                                     25,
                                                                                                     25,
                                                                                                     112);
    private static final float[]          LOCATION_COLOR_DEFAULT_ARRAY   =
                                                                                 LOCATION_COLOR_DEFAULT
                                                                                                       .getColorComponents(null);
    /**
     * Legend band background, 80 percent opaque white.
     */
    private static final Color            TRANSPARENT_WHITE              =
                                                                                 new Color(
                                                                                                     1f,
                                                                                                     1f,
                                                                                                     1f,
                                                                                                     0.8f);
    /**
     * Size in pixels of each legend dot.
     */
    private static final Dimension        OVAL_DIMENSION                 =
                                                                                 new Dimension(
                                                                                                     10,
                                                                                                     10);
    private static final int              OVERLAY_SPACE                  = 5;
    private static final int              OVERLAY_HEIGHT                 = 20;
    private static final Font             OVERLAY_FONT                   =
                                                                                 new Font(
                                                                                                     Config.getFontNameForLanguage(),
                                                                                                     Font.BOLD,
                                                                                                     12);

    private static final float            LOCATION_OFFSET                = 500.0f;
    /**
     * Rotation in degrees about the sphere axis applied to the texture, and the divisor in the
     * longitude and offset conversions of mouseDragged, setInitialRegion and moveToSelected.
     */
    private static final float            TEXTURE_DEGREE_OFFSET          = -180f;

    // set for the default theme
    private static final Color            TOOLTIP_COLOR                  =
                                                                                 UIManager
                                                                                         .getDefaults()
                                                                                         .getColor("ToolTip.background");

    /**
     * Largest zoom factor; scalingList holds SCALING_STEPS values from 1.0 up to this.
     */
    private static final float            SCALING_MAX                    = 23.0f;
    private static final int              SCALING_STEPS                  = 56;

    /**
     * Lock that lets only one caller of getInstance or initialize create the single instance.
     */
    private static final Object           INITIALIZER                    = new Object();

    /**
     * Written only while holding INITIALIZER.
     */
    private static DefaultGlobe           s_globe;

    /**
     * Holds the SVG map, read and rescaled in the constructor and drawn in drawObjects.
     */
    private final SVGReader               reader;
    private final FPSAnimator             animator;
    private final JPopupMenu              locationTooltip;
    /**
     * Copy-on-write so listeners can be added from any thread while fireLocationChanged iterates
     * over a snapshot.
     */
    private final List<LocationListener>  locationListeners              =
                                                                                 new CopyOnWriteArrayList<>();
    private final List<Globe.ReshapeListener> listeners                 =
                                                                                 new CopyOnWriteArrayList<>();

    /**
     * Zoom steps filled in the constructor; the keyboard and the mouse wheel only move between
     * entries of this list.
     */
    private final List<Float>             scalingList                    =
                                                                                 new ArrayList<>(
                                                                                                         DefaultGlobe.SCALING_STEPS);

    /**
     * Legend texts. reshapeOverlay measures them and drawOverlay draws them, so the four label and
     * dot pairs must stay in the same order in both.
     */
    private final String                  locationLabel                  =
                                                                                 Translator
                                                                                           .translate("select.globe.explanation.standard");
    private final String                  selectedLabel                  =
                                                                                 Translator
                                                                                           .translate("select.globe.explanation.selected");
    private final String                  dlcLabel                       =
                                                                                 Translator
                                                                                           .translate("select.globe.explanation.DLC");
    private final String                  userLabel                      =
                                                                                 Translator
                                                                                           .translate("select.globe.explanation.user");

    /**
     * View rotation written by setView from input threads and read by drawObjects on the render
     * thread; both sides touch it only while holding matrixLock.
     */
    @GuardedBy("matrixLock")
    private final Matrix4f                currentRotation                = new Matrix4f();

    private final List<ClimateLocation>   data;
    /**
     * Scratch array that currentRotation is copied into each frame for glMultMatrixf.
     */
    @GuardedBy("matrixLock")
    private final float[]                 matrix                         = new float[16];
    private final Object                  matrixLock                     = new Object();
    /**
     * Set by Ctrl+Home on the event thread and consumed with getAndSet by the next display call,
     * so one key press causes one reinitialisation.
     */
    private final AtomicBoolean           reset                          = new AtomicBoolean();

    private final GLProfile               glProfile;

    /**
     * Created in init. drawObjects and drawLocationNode need it, so no frame may be drawn before
     * init has run.
     */
    private GLU                           glu;
    @Nullable
    private Texture                       earthTexture;
    /**
     * Decoded image, loaded in the constructor and possibly replaced by the small image in init;
     * the GL texture is made from it in init.
     */
    private TextureData                   earthTextureData;
    /**
     * Rebuilt by setClimateLocation on every pick; processMouseEvents shows it on a right click.
     */
    private JPopupMenu                    popup;
    /**
     * True between a left or right press and the release. While it is set, hovering does not pick
     * locations and the cursor shows a closed hand.
     */
    private boolean                       rotating                       = false;

    /**
     * Last cursor position from a move or click, in component pixels with the origin at the top
     * left; processMouseEvents reads the pixel there.
     */
    private int                           cursorXTot;
    private int                           cursorYTot;
    /**
     * Input flags set by the mouse handlers and cleared by processMouseEvents. That method runs
     * only while the cursor is inside the canvas and mouseClicked or mouseMoved is set.
     */
    private boolean                       mouseClicked                   = false;
    private boolean                       mouseLeftClicked               = false;
    private boolean                       mouseRightClicked              = false;
    private MouseEvent                    eTotMouseClick                 = null;
    private MouseEvent                    eTotMouseMove                  = null;
    private boolean                       mouseMoved                     = false;
    /**
     * Zero means no list is compiled. display compiles the marker sphere when the value is zero,
     * and deleteDL returns zero so callers can store it after deleting.
     */
    private int                           displayList                    = 0;  // set on
                                                                               // display
    @Nullable
    private ClimateLocation               selectedCity                   = null;
    /**
     * Current zoom factor, applied with glScalef to the whole scene. It also divides drag
     * distances, so dragging covers the same screen distance at every zoom.
     */
    private float                         scaling                        = 1.0f;

    private boolean                       mouseEntered                   = false;

    /**
     * Cursor position at the last press; drags are measured from it, not from the previous drag
     * event.
     */
    private Point                         mousePosStart;
    private Point                         mousePosEnd;

    /**
     * Set by reshape. width is the canvas width divided by its aspect ratio, so it equals the
     * height up to rounding, and both divide drag distances.
     */
    private int                           width;
    private int                           height;
    /**
     * Texture width over height, 2 until an image loads; it converts between longitude and the
     * horizontal offset.
     */
    private float                         imageRatio                     = 2;
    /**
     * View offsets in the units of the orthographic projection. The Last values hold the offsets
     * at the last press or programmatic move, and a drag adds its distance to them.
     */
    private double                        imageOffsetX;
    private double                        imageOffsetY;
    private double                        imageOffsetLastX;
    private double                        imageOffsetLastY;
    /**
     * Cleared while the cursor is over a location, so pressing there selects the location instead
     * of rotating the globe.
     */
    private boolean                       allowDrag                      = true;

    /**
     * Java2D layer for the legend, made in init. reshapeOverlay takes its Graphics2D and lays out
     * the dot and label positions that drawOverlay uses.
     */
    private Overlay                       overlay;
    private Graphics2D                    overlayGraphics;
    private Rectangle                     overlayBounds;
    private Rectangle                     ovalBounds1;
    private Rectangle                     ovalBounds2;
    private Rectangle                     ovalBounds3;
    private Rectangle                     ovalBounds4;
    private Rectangle                     textBounds1;
    private Rectangle                     textBounds2;
    private Rectangle                     textBounds3;
    private Rectangle                     textBounds4;
    private int                           yTextPos;

    /**
     * Lazily builds the instance with the WORLD region's locations if initialize has not done so
     * yet. The lock makes the first caller create it, and later callers get the same object.
     */
    static Globe getInstance() {
        logger.trace("synchronizing on INITIALIZER");
        synchronized (DefaultGlobe.INITIALIZER) {
            if (DefaultGlobe.s_globe == null) {
                logger.trace("initializing globe instance");
                DefaultGlobe.s_globe =
                        new DefaultGlobe(ReadData.getInstance().getContinentsData()
                                .get(Region.WORLD));
                logger.trace("initialized globe instance");
            } else {
                logger.trace("returning already initialized globe instance");
            }
            return DefaultGlobe.s_globe;
        }
    }

    /**
     * Builds the instance on the event dispatch thread, since it is an AWT component. If it
     * already exists, for example because getInstance made it, the given locations are ignored and
     * only a warning is logged.
     */
    static void initialize(Collection<ClimateLocation> climateLocations) {
        logger.debug("initializing globe");
        EdtUtilities.invokeOnEdtOrLater(() -> {
            logger.debug("initializing globe - edt");
            synchronized (DefaultGlobe.INITIALIZER) {
                if (DefaultGlobe.s_globe == null) {
                    DefaultGlobe.s_globe = new DefaultGlobe(climateLocations);
                    logger.trace("initialized globe");
                } else {
                    logger.warn("globe already initialized");
                }
            }
            logger.debug("initializing globe done - edt");
        });
    }

    /**
     * Declared final, so the call in the constructor runs this body even in subclasses.
     */
    @Override
    public final void setSize(int width, int height) {
        super.setSize(width, height);
    }

    /**
     * The profile is looked up twice, once for the canvas capabilities and once for the field, and
     * both lookups read the same system property. The large texture is decoded here, without a GL
     * context, so its ratio is known before the first frame; init may swap it for the small one.
     */
    private DefaultGlobe(Collection<ClimateLocation> data) {
        super(createGLCapabilities(DefaultGlobe.configuredGLProfile()));
        DefaultGlobe.logger.trace("creating globe started");
        this.glProfile = DefaultGlobe.configuredGLProfile();
        this.data = new CopyOnWriteArrayList<>(data);
        // Step i is 23/56·i + 1, capped at 23. Step 0 is 1.0, step 1 about 1.41 and step 10 about
        // 5.11, while steps 54 and 55 both reach the cap of 23.
        for (int i = 0; i < SCALING_STEPS; i++) {
            this.scalingList
                    .add(Math.min(SCALING_MAX / SCALING_STEPS * i + 1f, SCALING_MAX));
        }

        // Initial size; a layout may resize the canvas later, which triggers reshape.
        setSize(850, 505);
        animator = new FPSAnimator(this, FRAME_RATE);
        reader = new SVGReader(RADIUS);
        locationTooltip = new JPopupMenu();
        // Heavyweight popups are used so the menu and tooltip can appear above the heavyweight GL
        // canvas.
        locationTooltip.setLightWeightPopupEnabled(false);

        try {
            // make sure the default texture is loaded if the TEXTURE_SIZE_THRESHOLD is not set
            // correctly
            logger.trace("loading default globe texture");
            URL url = DefaultGlobe.class.getResource(DefaultGlobe.TEXTURE_OUTLINE);
            earthTextureData = TextureIO.newTextureData(glProfile, url, true, null);
            // For an image twice as wide as it is high this gives 2, the same as the field's
            // default.
            imageRatio = (float) earthTextureData.getWidth() / earthTextureData.getHeight();
            logger.trace("loaded default globe texture with a ratio of {}", imageRatio);
        } catch (IOException e) {
            DefaultGlobe.logger.error(e.getMessage(), e);
        }

        try {
            InputStream texture = DefaultGlobe.class.getResourceAsStream(DefaultGlobe.TEXTURE);
            // The SVG is parsed with the PlatteCarre projection into the reader. A read failure is
            // logged, and construction continues.
            reader.read(texture, TEXTURE, Projection.PlatteCarre);
        } catch (IOException | SAXException e) {
            DefaultGlobe.logger.error(e.getMessage(), e);
        }
        Vertex3f offset = new Vertex3f(0.0f, 0.0f);
        // Offsets the map by zero and scales it by one half; startAnimation repeats this call each
        // time animation starts.
        reader.rescale(offset, 0.5f);

        addGLEventListener(this);
        addMouseWheelListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
        // Ctrl shortcuts: Ctrl+0 returns to the widest zoom, Ctrl+Home requests a full GL
        // reinitialisation at the next frame, and Ctrl+plus and Ctrl+minus move one zoom step.
        // Without Ctrl, no key does anything.
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isControlDown())
                    switch (e.getKeyCode()) {
                    case KeyEvent.VK_NUMPAD0:
                    case KeyEvent.VK_0:
                        resetScaling();
                        break;
                    case KeyEvent.VK_HOME:
                        DefaultGlobe.logger.debug("reset at next run");
                        reset.set(true);
                        break;
                    case KeyEvent.VK_ADD:
                    case KeyEvent.VK_PLUS:
                        adjustScaling(1);
                        break;
                    case KeyEvent.VK_SUBTRACT:
                    case KeyEvent.VK_MINUS:
                        adjustScaling(-1);
                        break;
                    default:
                        break;
                    }
            }
        });
        DefaultGlobe.logger.trace("creating globe finished");
    }

    /**
     * Reads -Dde.syvalio.climate.GLProfile. DEFAULT, MAX and MIN are shortcuts, and any other name is
     * looked up directly. An unknown name is logged and the default profile is used.
     */
    private static GLProfile configuredGLProfile() {
        String glProfileName = System.getProperty("de.syvalio.climate.GLProfile");
        if (glProfileName != null) {
            DefaultGlobe.logger.debug("getting GLProfile for `{}`", glProfileName);
            switch (glProfileName) {
            case "DEFAULT":
                return GLProfile.getDefault();
            case "MAX":
                return GLProfile.getMaximum(true);
            case "MIN":
                return GLProfile.getMinimum(true);
            default:
                // Any name other than the three shortcuts goes straight to GLProfile.get. When
                // that throws, control falls out of the switch to the default profile below.
                try {
                    return GLProfile.get(glProfileName);
                } catch (GLException e) {
                    DefaultGlobe.logger.error(e.getMessage(), e);
                }
            }
        }
        DefaultGlobe.logger.debug("returning the Default GLProfile");
        return GLProfile.getDefault();
    }

    /**
     * Step 0 is 1.0, the widest view.
     */
    private void resetScaling() {
        setScaling(scalingList.get(0));
    }

    /**
     * Stops the FPS animator. display returns early while the animator is not animating, so the
     * scene freezes until startAnimation.
     */
    @Override
    public void stopAnimation() {
        logger.trace("stopping animation");
        animator.stop();
        logger.trace("stopped animation");
    }

    /**
     * Repeats the constructor's rescale of the map before the animator starts.
     */
    @Override
    public void startAnimation() {
        if (reader != null) {
            logger.trace("rescaling");
            reader.rescale(new Vertex3f(0.0f, 0.0f), 0.5f);
        }
        logger.trace("starting animation");
        animator.start();
        logger.trace("started animation");
    }

    /**
     * Asks for 8 bits for each color channel plus an 8-bit alpha channel. The color picking
     * decodes 8-bit channels and the legend is blended.
     */
    private static GLCapabilities createGLCapabilities(GLProfile profile) {
        logger.trace("creating GlCapabilities for profile {}", profile);
        GLCapabilities capabilities = new GLCapabilities(profile);
        capabilities.setRedBits(8);
        capabilities.setBlueBits(8);
        capabilities.setGreenBits(8);
        capabilities.setAlphaBits(8);
        logger.trace("created GlCapabilities for profile {}", profile);
        return capabilities;
    }

    /**
     * Returns null for an index past the end; callers have already checked that the index is not
     * negative.
     */
    @Nullable
    private ClimateLocation getWeatherLocation(int i) {
        logger.trace("getWeatherLocation({})", i);
        if (i >= data.size()) return null;
        return data.get(i);
    }

    /**
     * Runs on the GL thread with a current context, once when the canvas is realised and again
     * from display after Ctrl+Home. It sets fixed GL state, chooses between the large and small
     * texture images by the card's limit, and creates the mipmapped texture and the legend
     * overlay. Any exception inside the texture and overlay block is logged and swallowed.
     */
    @Override
    public void init(GLAutoDrawable drawable) {

        logger.trace("init drawable");

        // Checks from the newest profile down, so the most capable debug wrapper is chosen; if
        // none matches, the original GL stays in place.
        if (DefaultGlobe.DEBUG_GL) {
            Object debugGl = null;
            if (drawable.getGL().isGL4bc())
                debugGl = new DebugGL4bc(drawable.getGL().getGL4bc());
            else if (drawable.getGL().isGL4())
                debugGl = new DebugGL4(drawable.getGL().getGL4());
            else if (drawable.getGL().isGL3bc())
                debugGl = new DebugGL3bc(drawable.getGL().getGL3bc());
            else if (drawable.getGL().isGL3())
                debugGl = new DebugGL3(drawable.getGL().getGL3());
            else if (drawable.getGL().isGL2())
                debugGl = new DebugGL2(drawable.getGL().getGL2());
            if (debugGl != null) drawable.setGL((GL) debugGl);
        }

        GL2 gl = drawable.getGL().getGL2();
        gl.glEnable(GL.GL_DEPTH_TEST);
        // LEQUAL lets the real marker colors in the second drawLocations pass overwrite the
        // color-coded markers drawn at the same depth.
        gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glShadeModel(GL2.GL_SMOOTH);

        gl.glClearColor(DefaultGlobe.DEFAULT_BACKGROUND_COLOR.getRed() / 255f,
                        DefaultGlobe.DEFAULT_BACKGROUND_COLOR.getGreen() / 255f,
                        DefaultGlobe.DEFAULT_BACKGROUND_COLOR.getBlue() / 255f,
                        DefaultGlobe.DEFAULT_BACKGROUND_COLOR.getAlpha() / 255f);
        gl.glEnable(GL2.GL_LINE_SMOOTH);
        // Alpha blending for the smooth lines and the translucent legend.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
        gl.glHint(GL2.GL_POINT_SMOOTH_HINT, GL.GL_NICEST);
        gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);
        gl.glHint(GL2.GL_POLYGON_SMOOTH_HINT, GL.GL_NICEST);

        // GLU is bound to this context, so it is recreated on every init.
        glu = GLU.createGLU(gl);
        gl.glEnable(GL.GL_TEXTURE_2D);
        int[] maxTextureSize = new int[1];
        gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        logger.info("mts: {}", maxTextureSize[0]);
        try {

            // Example: a card reporting 1024 with the default threshold of 2048 loads the small
            // image, after first destroying the large data from the constructor.
            if (maxTextureSize[0] < DefaultGlobe.TEXTURE_SIZE_THRESHOLD) {
                logger.trace("loading small globe texture");
                URL url = DefaultGlobe.class.getResource(DefaultGlobe.TEXTURE_OUTLINE_SMALL);
                if (earthTextureData != null) {
                    logger.trace("destroying old texture data");
                    earthTextureData.destroy();
                }
                earthTextureData = TextureIO.newTextureData(glProfile, url, true, null);
                imageRatio = (float) earthTextureData.getWidth() / earthTextureData.getHeight();
                logger.trace("loaded small globe texture with a ratio of {}", imageRatio);
                // MODULATE multiplies the texture by the current color. drawObjects sets white
                // before drawing the sphere, so the texture shows unchanged.
                gl.glTexEnvf(GL2.GL_TEXTURE_ENV,
                             GL2.GL_TEXTURE_ENV_MODE,
                             GL2.GL_MODULATE);
                // Limits mipmapping to levels 0 through 5 for the small texture; these parameters
                // act on whatever texture is bound at this point.
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_BASE_LEVEL, 0);
                gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAX_LEVEL, 5);
            } else {
                logger.trace("setting GL_TEXTURE_ENV");
                gl.glTexEnvf(GL2.GL_TEXTURE_ENV,
                             GL2.GL_TEXTURE_ENV_MODE,
                             GL2.GL_MODULATE);
            }

            // earthTextureData stays null only if both image loads failed. Then no texture is made
            // and drawObjects draws the sphere untextured. The new texture stays bound, so the
            // parameters below apply to it; a reset deletes the texture of the earlier init first.
            if (earthTextureData != null) {
                logger.trace("creating texture");
                if (earthTexture != null) earthTexture.destroy(gl);
                earthTexture = TextureIO.newTexture(gl, earthTextureData);
                logger.trace("created texture");
            }

            logger.trace("setting GL_GENERATE_MIPMAP");
            // Turns on automatic mipmap generation and nearest filtering for the texture just
            // bound by newTexture; when shrinking, the nearest mip level and texel are used.
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_GENERATE_MIPMAP, GL.GL_TRUE);
            logger.trace("setting GL_TEXTURE_MAG_FILTER");
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            logger.trace("setting GL_TEXTURE_MIN_FILTER");
            gl.glTexParameterf(GL.GL_TEXTURE_2D,
                               GL.GL_TEXTURE_MIN_FILTER,
                               GL.GL_NEAREST_MIPMAP_NEAREST);

            logger.trace("creating overlay");
            // The overlay must exist before reshapeOverlay asks it for a Graphics2D; reshape also
            // calls reshapeOverlay and depends on this having run first.
            overlay = new Overlay(drawable);
            logger.trace("created overlay");
            reshapeOverlay(drawable);
            logger.trace("reshaped overlay");
        } catch (Throwable e) {
            DefaultGlobe.logger.error(e.getMessage(), e);
        }
    }

    /**
     * Releases the display list, the decoded image and the GL texture when the context goes away.
     * displayList is set back to zero, so a new context would compile the list again.
     */
    @Override
    public void dispose(GLAutoDrawable glAutoDrawable) {
        logger.trace("disposing drawable");
        displayList = DefaultGlobe.deleteDL(glAutoDrawable.getGL().getGL2(), displayList);
        logger.trace("cleared display list");
        earthTextureData.destroy();
        logger.trace("destroyed texture data");
        if (earthTexture == null) {
            logger.warn("earth texture is null");
        } else {
            earthTexture.destroy(glAutoDrawable.getGL());
        }
        logger.info("disposed drawable");
    }

    /**
     * Does nothing while the animator is stopped. On a pending reset it stops the animator, reruns
     * init, drops the display list, restarts and returns to zoom step 0. The marker list is then
     * compiled on demand before the scene is drawn.
     */
    @Override
    public void display(GLAutoDrawable drawable) {
        logger.trace("display");
        if (!animator.isAnimating()) return;

        GL2 gl2 = drawable.getGL().getGL2();

        if (reset.getAndSet(false)) {
            DefaultGlobe.logger.info("resetting display");
            stopAnimation();

            init(drawable);
            displayList = DefaultGlobe.deleteDL(gl2, displayList);
            startAnimation();
            resetScaling();
        }
        if (displayList == 0) displayList = createDL(gl2);

        drawObjects(gl2);
        logger.trace("displayed");
    }

    /**
     * Called by JOGL with the new surface size. The orthographic view spans ±10 units vertically
     * and ±10·aspect horizontally, so one unit covers the same number of pixels on both axes. For
     * 850×505 the factor is about 1.683, the x range is about ±16.83, and this.width comes out at
     * about 505, the height.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {

        GL2 gl = drawable.getGL().getGL2();
        float orthoFactor = (float) width / height;
        this.width = (int) (width / orthoFactor);
        this.height = height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(-10f * orthoFactor, 10f * orthoFactor, -10.0, 10.0, -150.0, 50.0);

        reshapeOverlay(drawable);
        fireReshaped();
    }

    /**
     * Lays out the legend band along the bottom 20 pixels. On an 850×505 surface the offset is
     * 170, the dots sit at x 85, 255, 425 and 595 and at y 490, each label starts about 15 pixels
     * right of its dot, and the text baseline is at y 500.
     */
    private void reshapeOverlay(GLAutoDrawable drawable) {
        overlayGraphics = overlay.createGraphics();
        overlayGraphics.setFont(DefaultGlobe.OVERLAY_FONT);
        overlayGraphics.setComposite(AlphaComposite.Src); // needed to show transparent
                                                          // Background
        FontRenderContext frc = overlayGraphics.getFontRenderContext();
        GlyphVector gv1 = overlayGraphics.getFont().createGlyphVector(frc, locationLabel);
        GlyphVector gv2 = overlayGraphics.getFont().createGlyphVector(frc, selectedLabel);
        GlyphVector gv3 = overlayGraphics.getFont().createGlyphVector(frc, dlcLabel);
        GlyphVector gv4 = overlayGraphics.getFont().createGlyphVector(frc, userLabel);
        overlayBounds =
                new Rectangle(0,
                              drawable.getSurfaceHeight() - DefaultGlobe.OVERLAY_HEIGHT,
                              drawable.getSurfaceWidth(),
                              DefaultGlobe.OVERLAY_HEIGHT);

        float offset = drawable.getSurfaceWidth() / 5f;
        int yOvalPos = overlayBounds.y + overlayBounds.height / 2 - DefaultGlobe.OVERLAY_SPACE;
        yTextPos = overlayBounds.y + overlayBounds.height / 2 + DefaultGlobe.OVERLAY_SPACE;
        ovalBounds1 =
                new Rectangle((int) (overlayBounds.x + offset / 2),
                              yOvalPos,
                              DefaultGlobe.OVAL_DIMENSION.width,
                              DefaultGlobe.OVAL_DIMENSION.height);
        ovalBounds2 =
                new Rectangle((int) (ovalBounds1.x + offset),
                              yOvalPos,
                              DefaultGlobe.OVAL_DIMENSION.width,
                              DefaultGlobe.OVAL_DIMENSION.height);
        ovalBounds3 =
                new Rectangle((int) (ovalBounds2.x + offset),
                              yOvalPos,
                              DefaultGlobe.OVAL_DIMENSION.width,
                              DefaultGlobe.OVAL_DIMENSION.height);
        ovalBounds4 =
                new Rectangle((int) (ovalBounds3.x + offset),
                              yOvalPos,
                              DefaultGlobe.OVAL_DIMENSION.width,
                              DefaultGlobe.OVAL_DIMENSION.height);
        textBounds1 =
                gv1.getPixelBounds(frc,
                                   ovalBounds1.x + ovalBounds1.width + DefaultGlobe.OVERLAY_SPACE,
                                   0);
        textBounds2 =
                gv2.getPixelBounds(frc,
                                   ovalBounds2.x + ovalBounds2.width + DefaultGlobe.OVERLAY_SPACE,
                                   0);
        textBounds3 =
                gv3.getPixelBounds(frc,
                                   ovalBounds3.x + ovalBounds3.width + DefaultGlobe.OVERLAY_SPACE,
                                   0);
        textBounds4 =
                gv4.getPixelBounds(frc,
                                   ovalBounds4.x + ovalBounds4.width + DefaultGlobe.OVERLAY_SPACE,
                                   0);
    }

    /**
     * Runs on the GL thread after each reshape, in the order the listeners were added.
     */
    private void fireReshaped() {
        for (ReshapeListener listener : listeners) {
            listener.onReshape();
        }
    }

    /**
     * Converts the region's longitude and latitude to drag offsets and sets the view directly from
     * the angles. With ratio 2, longitude 0 gives offset X 20 and latitude 45 gives offset Y -5. A
     * following drag turns offset 20 back into a longitude of -180 and calls setView with 0
     * degrees, so dragging continues from the same view. The zoom is set as given, without
     * snapping to a step.
     */
    @Override
    public void setInitialRegion(Region region) {
        logger.debug("setting region to {}", region);
        final double longitude = region.getLongitude();
        final double latitude = region.getLatitude();
        imageOffsetLastX = (-longitude + DefaultGlobe.TEXTURE_DEGREE_OFFSET)
                           / DefaultGlobe.TEXTURE_DEGREE_OFFSET
                           * (10.0f * imageRatio);
        imageOffsetLastY = latitude / -90.0f * 10.0;
        imageOffsetX = imageOffsetLastX;
        imageOffsetY = imageOffsetLastY;
        setView(Math.toRadians(longitude), Math.toRadians(latitude));
        setScaling((float) region.getZoom());
        logger.trace("set region to {}", region);
    }

    /**
     * Draws one location marker, a sphere of radius 0.15 with texturing switched off. createDL
     * compiles it into a display list, so the texture stays off after each list call until the
     * earth texture is enabled again.
     */
    public void drawLocationNode(GL2 gl2) {
        gl2.glPushMatrix();
        gl2.glDisable(GL.GL_TEXTURE_2D);

        float[] materialColor = { 1.0f, 250.0f, 250.0f };
        gl2.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT, materialColor, 0);
        gl2.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, materialColor, 0);
        gl2.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 0.5f);

        // A new quadric is made on each call.
        GLUquadric quadric = glu.gluNewQuadric();
        glu.gluQuadricTexture(quadric, true);
        glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
        glu.gluQuadricNormals(quadric, GLU.GLU_FLAT);
        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
        glu.gluSphere(quadric, 0.15, 12, 12);

        gl2.glPopMatrix();
    }

    /**
     * Compiles the marker into one new list and returns its id; drawLocations calls this list for
     * every marker.
     */
    private int createDL(GL2 gl2) {
        int displayListID = gl2.glGenLists(1);
        gl2.glNewList(displayListID, GL2.GL_COMPILE);

        drawLocationNode(gl2);

        gl2.glEndList();
        return displayListID;
    }

    /**
     * Returns 0 in every case, so the caller can store it as the cleared id; a null GL or an id of
     * 0 deletes nothing.
     */
    private static int deleteDL(GL2 gl2, int displayList) {
        if (gl2 != null && displayList != 0) {
            gl2.glDeleteLists(displayList, 1);
        }
        return 0;
    }

    /**
     * Decodes the pixel under the cursor, drawn in the color-coded pass, into a location. A hit
     * while not rotating blocks dragging, shows the hand cursor and passes the location to
     * setClimateLocation; a right click then shows the context menu, and a move shows the name
     * tooltip. A miss hides the tooltip and shows an open or closed hand. The flags are cleared at
     * the end, so each click is handled in one frame only.
     */
    private void processMouseEvents(GL2 gl2, int cursorX, int cursorY) {
        Color color = DefaultGlobe.getPixel(gl2, cursorX, cursorY);
        // The read-back color has alpha 0, so getRGB gives only the packed red, green and blue
        // values, the same 24-bit number passed to new Color(colorIndex) in drawLocations. For
        // example, index 300 is drawn as red 0, green 1, blue 44 and reads back as 300.
        int cityIndex = color.getRGB();

        boolean locationInRange = cityIndex >= 0 && cityIndex < data.size();
        // The selected location is drawn last in its own color in the color-coded pass, so it is
        // recognised by that color, not by an index.
        boolean isSelected = isColor(color, DefaultGlobe.LOCATION_COLOR_SELECTED);

        if (!rotating && (locationInRange || isSelected)) {
            allowDrag = false;
            setCursor(GuiUtil.HAND_CURSOR);
            ClimateLocation tempCity;
            if (isSelected) {
                tempCity = selectedCity;
            } else {
                tempCity = getWeatherLocation(cityIndex);
            }

            // tempCity is null when the selected color is hit while no city is selected, or when
            // the index is beyond the list.
            if (tempCity != null) {
                setClimateLocation(tempCity);
                // setClimateLocation has just built the popup for this location, so it is ready to
                // show.
                if (mouseRightClicked) {
                    popup.show(eTotMouseClick.getComponent(), cursorX, cursorY);
                    mouseRightClicked = false;
                } else if (mouseMoved && !rotating) {
                    createTooltipPopup(tempCity);
                    locationTooltip.show(eTotMouseMove.getComponent(),
                                         cursorX + DefaultGlobe.OVERLAY_SPACE,
                                         cursorY + DefaultGlobe.OVERLAY_SPACE);
                    mouseMoved = false;
                }
            }
        } else {
            // Nothing under the cursor, so dragging is allowed again.
            allowDrag = true;
            locationTooltip.setVisible(false);
            if (rotating) {
                setCursor(GuiUtil.CLOSED_HAND_CURSOR);
            } else {
                setCursor(GuiUtil.OPEN_HAND_CURSOR);
            }
        }
        mouseLeftClicked = false;
        mouseRightClicked = false;
        mouseClicked = false;
    }

    /**
     * Stores the location as selected, which drawLocations then paints in the selected color, and
     * turns the globe to face it.
     */
    @Override
    public void setSelectedCity(ClimateLocation location) {
        selectedCity = location;
        moveToSelected(location);
    }

    /**
     * Draws one frame in a fixed order. First come the rotated and scaled frame, the color-coded
     * markers and the textured earth; then picking reads the back buffer; then the real marker
     * colors, the SVG map and the legend are drawn on top. Picking must stay between the coded
     * pass and the colored pass, or it would read display colors instead of indices.
     */
    private void drawObjects(GL2 gl2) {
        gl2.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        gl2.glMatrixMode(GL2.GL_MODELVIEW);
        gl2.glLoadIdentity();
        gl2.glPushMatrix();
        logger.trace("drawObjects(GL2) synchronizing on matrixLock");
        // Only the copy into matrix happens under the lock, so the input threads are blocked only
        // briefly.
        synchronized (matrixLock) {
            logger.trace("synchronized");
            currentRotation.get(matrix);
            gl2.glMultMatrixf(matrix, 0);
            logger.trace("multiplied matrix");
        }

        // GLU spheres have their poles on the z axis, and this tilt turns that axis up the screen.
        gl2.glRotated(-90.0, 1.0, 0.0, 0.0);
        gl2.glRotated(0.0, 0.0, 1.0, 0.0);

        logger.trace("scale to {}", scaling);
        // Scales the sphere, the markers and the map together. drawLocations scales each marker by
        // about 0.9/scaling, so between the clamps a marker's total factor stays at 0.9.
        gl2.glScalef(scaling, scaling, scaling);

        logger.trace("color encode location");
        drawLocations(gl2, true);
        logger.trace("color encoded location");

        gl2.glPushMatrix();
        gl2.glColor3f(1.0f, 1.0f, 1.0f);
        // The texture is turned by -180 degrees about the pole axis for the sphere only and turned
        // back right after.
        gl2.glRotatef(DefaultGlobe.TEXTURE_DEGREE_OFFSET, 0.0f, 0.0f, 1.0f);

        if (earthTexture == null) {
            logger.warn("earth texture is null");
        } else {
            logger.trace("enable texture");
            earthTexture.enable(gl2);
            logger.trace("bind texture");
            earthTexture.bind(gl2);
            logger.trace("bound texture");
        }
        gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

        logger.trace("creating earth");
        // A new quadric each frame, with texture coordinates generated so the bound texture wraps
        // around the sphere.
        GLUquadric quadric = glu.gluNewQuadric();
        glu.gluQuadricTexture(quadric, true);
        glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
        glu.gluQuadricNormals(quadric, GLU.GLU_SMOOTH);
        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
        glu.gluSphere(quadric, DefaultGlobe.RADIUS, DefaultGlobe.SLICES, DefaultGlobe.STACKS);

        logger.trace("created earth");
        gl2.glRotatef(-1 * DefaultGlobe.TEXTURE_DEGREE_OFFSET, 0.0f, 0.0f, 1.0f);
        gl2.glPopMatrix();

        // Picking reads the back buffer after the earth is drawn, so markers hidden behind the
        // sphere are not picked.
        if (mouseEntered && (mouseClicked || mouseMoved)) {
            logger.trace("processing mouse events for ({},{})", cursorXTot, cursorYTot);
            processMouseEvents(gl2, cursorXTot, cursorYTot);
        }

        logger.trace("start drawing locations");
        drawLocations(gl2, false);
        logger.trace("done drawing locations");
        // The map lines are drawn with a 90 degree turn about the pole axis, which is undone after
        // them.
        gl2.glRotatef(90.0f, 0.0f, 0.0f, 1.0f);

        logger.trace("start drawing reader");
        reader.draw(gl2);
        logger.trace("done drawing reader");

        gl2.glRotatef(-90.0f, 0.0f, 0.0f, 1.0f);

        logger.trace("start drawing overlay");
        // drawOverlay runs after the GL scene, so the legend is drawn on top of it.
        drawOverlay();
        logger.trace("done drawing overlay");

        gl2.glPopMatrix();
        logger.trace("popped matrix");
        gl2.glFlush();
    }

    /**
     * Repaints the legend every frame: a translucent band, four dots in the marker colors, and
     * their labels. In the LIGHT version the user label is gray. drawAll then puts the Java2D
     * layer onto the GL frame.
     */
    private void drawOverlay() {
        overlayGraphics.setColor(DefaultGlobe.TRANSPARENT_WHITE);
        overlayGraphics.fillRect(overlayBounds.x,
                                 overlayBounds.y,
                                 overlayBounds.width,
                                 overlayBounds.height);

        overlayGraphics.setColor(DefaultGlobe.LOCATION_COLOR_DEFAULT);
        overlayGraphics.fillOval(ovalBounds1.x,
                                 ovalBounds1.y,
                                 ovalBounds1.width,
                                 ovalBounds1.height);
        overlayGraphics.setColor(DefaultGlobe.LOCATION_COLOR_SELECTED);
        overlayGraphics.fillOval(ovalBounds2.x,
                                 ovalBounds2.y,
                                 ovalBounds2.width,
                                 ovalBounds2.height);
        overlayGraphics.setColor(DefaultGlobe.LOCATION_COLOR_DLC);
        overlayGraphics.fillOval(ovalBounds3.x,
                                 ovalBounds3.y,
                                 ovalBounds3.width,
                                 ovalBounds3.height);
        overlayGraphics.setColor(DefaultGlobe.LOCATION_COLOR_USER);
        overlayGraphics.fillOval(ovalBounds4.x,
                                 ovalBounds4.y,
                                 ovalBounds4.width,
                                 ovalBounds4.height);

        overlayGraphics.setColor(Color.black);
        overlayGraphics.drawString(locationLabel, textBounds1.x, yTextPos);
        overlayGraphics.drawString(selectedLabel, textBounds2.x, yTextPos);
        overlayGraphics.drawString(dlcLabel, textBounds3.x, yTextPos);
        if (Config.version() == Version.LIGHT) {
            overlayGraphics.setColor(Color.lightGray);
        }
        overlayGraphics.drawString(userLabel, textBounds4.x, yTextPos);

        overlay.drawAll();
    }

    /**
     * Draws each shown, valid location as a marker at its position on the sphere. With colorEncode
     * the color is the marker's list index packed into RGB; otherwise the color depends on user
     * weather, DLC or neither. Skipped locations still use up an index, so index i refers to
     * data.get(i). The selected city is drawn again at the end, in its own color, in both passes.
     */
    private void drawLocations(GL2 gl2, boolean colorEncode) {
        // Dithering is off, so the coded colors reach the buffer unchanged and read back as the
        // same index.
        gl2.glDisable(GL.GL_DITHER);
        int colorIndex = 0;
        for (ClimateLocation location : data) {
            if (location.showOnGlobe() && location.isValid()) {
                gl2.glPushMatrix();
                float[] xyz = location.getXYZGlobe();
                gl2.glTranslatef(xyz[0] * DefaultGlobe.RADIUS,
                                 xyz[1] * DefaultGlobe.RADIUS,
                                 xyz[2] * DefaultGlobe.RADIUS);

                // A location equal to selectedCity keeps these zeros (black) in the display pass;
                // the selected marker drawn after the loop at the same spot covers it.
                float[] color = new float[3];
                if (colorEncode) {
                    color = new Color(colorIndex++).getColorComponents(null);
                } else if (!location.equals(selectedCity)) {
                    if (location.getSelectedWeather().isUser()) {
                        color = DefaultGlobe.LOCATION_COLOR_USER_ARRAY;
                    } else if (location.isDLC()) {
                        color = DefaultGlobe.LOCATION_COLOR_DLC_ARRAY;
                    } else {
                        color = DefaultGlobe.LOCATION_COLOR_DEFAULT_ARRAY;
                    }
                }
                gl2.glColor3fv(color, 0);
                gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
                // Markers shrink as the zoom grows, so they keep a similar size on screen.
                float v = getScalingVector(scaling);
                gl2.glScalef(v, v, v);
                gl2.glCallList(displayList);
                gl2.glPopMatrix();
            } else if (colorEncode) {
                colorIndex++;
            }
        }
        if (selectedCity != null) {
            gl2.glPushMatrix();
            float[] xyz = selectedCity.getXYZGlobe();
            gl2.glTranslatef(xyz[0] * DefaultGlobe.RADIUS,
                             xyz[1] * DefaultGlobe.RADIUS,
                             xyz[2] * DefaultGlobe.RADIUS);
            gl2.glColor3fv(DefaultGlobe.LOCATION_COLOR_SELECTED_ARRAY, 0);
            gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);

            float v = getScalingVector(scaling);
            gl2.glScalef(v, v, v);
            gl2.glCallList(displayList);
            gl2.glPopMatrix();
        }
        gl2.glEnable(GL.GL_DITHER);
    }

    // node size shrinks with the zoom, clamped at both ends
    private static float getScalingVector(float scaling) {
        final float v;
        // The clamps match the formula at both ends: below 2.3 (SCALING_MAX/10) the factor is
        // 0.9/2.3 ≈ 0.3913, and above 16 it is 0.9/16 = 0.05625. At zoom 4.5 the factor is 0.2, so
        // the drawn size is 0.15 × 0.2 × 4.5 = 0.135, the same as at any other zoom between the
        // clamps.
        if (scaling < (DefaultGlobe.SCALING_MAX / 10) * 1) {
            v = 0.39130434f;
        } else if (scaling > 16.0f) {
            v = 0.05625f;
        } else {
            v = 0.9f / scaling;
        }
        return v;
    }

    /**
     * Turns the globe to face a location and updates the drag offsets. With ratio 2, longitude 90
     * gives offset X -10 and a view angle of -270 degrees. A later drag turns offset -10 back into
     * longitude 90 and the same angle, so it starts from this view. Nothing happens if the
     * location or either coordinate is null.
     */
    private void moveToSelected(@Nullable ClimateLocation selectedCity) {
        logger.trace("move to location {}", selectedCity);
        if (selectedCity != null) {
            Double longitude = selectedCity.getLongitude();
            Double latitude = selectedCity.getLatitude();
            if (longitude != null && latitude != null) {
                imageOffsetLastX = longitude / DefaultGlobe.TEXTURE_DEGREE_OFFSET
                                   * (10.0f * imageRatio);
                imageOffsetLastY = latitude / -90.0f * 10.0;
                imageOffsetX = imageOffsetLastX;
                imageOffsetY = imageOffsetLastY;
                setView(Math.toRadians(-longitude + DefaultGlobe.TEXTURE_DEGREE_OFFSET),
                        Math.toRadians(latitude));
            }
        }
    }

    /**
     * Builds the view from the two angles alone, starting from the identity, so earlier views do
     * not add up. The horizontal turn is set first and the vertical turn is combined with it; the
     * result replaces currentRotation under the lock.
     */
    private void setView(double longitude, double latitude) {
        logger.trace("setView({}, {})", longitude, latitude);
        Quat4f rotationHorizontal = Euler.toQuaternion(longitude, 0);
        Quat4f rotationVertical = Euler.toQuaternion(0, latitude);

        final Matrix4f currentRotation = new Matrix4f();
        final Matrix4f lastRotation = new Matrix4f();
        logger.trace("getting current rotation");
        synchronized (matrixLock) {
            currentRotation.set(this.currentRotation);
        }
        currentRotation.setIdentity();
        lastRotation.set(currentRotation);

        currentRotation.setRotation(rotationHorizontal);
        currentRotation.mul(currentRotation, lastRotation);
        lastRotation.set(currentRotation);

        currentRotation.setRotation(rotationVertical);
        currentRotation.mul(currentRotation, lastRotation);

        logger.trace("setting current rotation");
        synchronized (matrixLock) {
            this.currentRotation.set(currentRotation);
        }
        logger.trace("view set");
    }

    /**
     * Does not snap to scalingList; adjustScaling finds the nearest step from any value.
     */
    private void setScaling(float scaling) {
        logger.trace("setting scaling to {}", scaling);
        this.scaling = scaling;
    }

    /**
     * Returns the first step at or above the value, so values between steps round up: 1.2 gives
     * index 1 (about 1.41). A value above every step gives 0.
     */
    private int getNearestScalingIndex(float value) {
        for (int i = 0; i < DefaultGlobe.SCALING_STEPS; i++) {
            float val = scalingList.get(i);
            if (value <= val) return i;
        }
        return 0;
    }

    /**
     * Moves val steps from the current one, clamped to 0..55. From zoom 1.2, +1 goes from index 1
     * to index 2, about 1.82.
     */
    private void adjustScaling(int val) {
        int index = getNearestScalingIndex(scaling);
        index = Math.min(SCALING_STEPS - 1, Math.max(index + val, 0));
        setScaling(scalingList.get(index));
    }

    /**
     * Turning the wheel away from the user zooms in. The precise rotation is negated and doubled,
     * so one full notch moves two steps. A rotation too small to make a whole step falls back to
     * the negated whole-notch count, which can be 0.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        double preciseRot = (-1.0) * (e.getPreciseWheelRotation() * 2);
        int rot = 0;
        int preciseRotRound = (int) preciseRot;
        if (preciseRotRound != 0) {
            rot = preciseRotRound;
        } else {
            rot = -e.getWheelRotation();
        }

        adjustScaling(rot);
    }

    /**
     * Left or right dragging outside a location turns the globe. The offsets grow by the pixel
     * distance from the press, times 10·ratio, divided by the zoom and the canvas size, and are
     * then turned into longitude and latitude. With ratio 2, zoom 1 and height 505, dragging 100
     * pixels right adds about 3.96 to offset X, which is about 35.6 degrees of longitude.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if ((SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e))
            && allowDrag) {
            mousePosEnd = e.getPoint();

            // There is no start point before the first press, so drags before it are ignored.
            if (mousePosStart != null) {
                double xStart = mousePosStart.getX();
                double yStart = mousePosStart.getY();
                double xEnd = mousePosEnd.getX();
                double yEnd = mousePosEnd.getY();

                imageOffsetX = imageOffsetLastX
                               + (xEnd - xStart) * 10.0 * imageRatio
                                 / scaling / width;
                imageOffsetY = imageOffsetLastY
                               + (yStart - yEnd) * 10.0 * imageRatio
                                 / scaling / height;

                // Clamped to ±10, which the conversion below turns into latitude ±90.
                if (imageOffsetY > 10.0) {
                    imageOffsetY = 10.0;
                } else if (imageOffsetY < -10.0) {
                    imageOffsetY = -10.0;
                }

                // Inverse of the offset formulas in setInitialRegion and moveToSelected.
                double longitude = DefaultGlobe.TEXTURE_DEGREE_OFFSET
                                   * imageOffsetX
                                   / (10.0f * imageRatio);
                double latitude = -90 * imageOffsetY / 10.0;
                setView(Math.toRadians(-longitude + DefaultGlobe.TEXTURE_DEGREE_OFFSET),
                        Math.toRadians(latitude));
            }
        }
    }

    /**
     * Only records the position and the event; the next frame does the picking and shows the
     * tooltip.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        cursorXTot = e.getX();
        cursorYTot = e.getY();
        eTotMouseMove = e;
        mouseMoved = true;
    }

    /**
     * Records the click for the next frame; a right click also keeps the event, whose component
     * the popup is shown on.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        cursorXTot = e.getX();
        cursorYTot = e.getY();
        mouseClicked = true;
        if (SwingUtilities.isRightMouseButton(e)) {
            eTotMouseClick = e;
            mouseRightClicked = true;
        } else if (SwingUtilities.isLeftMouseButton(e)) {
            mouseLeftClicked = true;
        }
    }

    /**
     * Starts a possible drag: the current offsets become the base the drag adds to, measured from
     * this point.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
            rotating = true;
        }

        imageOffsetLastX = imageOffsetX;
        imageOffsetLastY = imageOffsetY;
        mousePosStart = e.getPoint();
        mousePosEnd = e.getPoint();
    }

    /**
     * Ends rotating, so hover picking resumes.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        rotating = false;
    }

    /**
     * Picking runs only while the cursor is inside the canvas.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        mouseEntered = true;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        mouseEntered = false;
    }

    /**
     * Called from the frame's picking step with the location under the cursor. After a plain hover
     * neither branch runs, and the new popup stays empty.
     */
    @Override
    public void setClimateLocation(ClimateLocation climateLocation) {
        // A new menu is built on every pick, but it is filled only for a right click. Each weather
        // entry selects its weather file on the location before reporting the location.
        popup = new JPopupMenu();
        popup.setLightWeightPopupEnabled(false);
        if (mouseRightClicked) {
            String cityName = Translator.translate(climateLocation.getCityName());
            JLabel label = new JLabel(String.format("   %s:", cityName));
            popup.add(label);

            for (WeatherFile weather : climateLocation.getWeatherList()) {
                String weatherDescription = weather.getDescription();
                // Shows the file's description, or its name when the description is empty.
                JMenuItem menuItem =
                        new JMenuItem(String.format("- %s", weatherDescription.isEmpty()
                                                                ? weather.getName()
                                                                : weatherDescription));
                menuItem.setEnabled(true);
                popup.add(menuItem);
                menuItem.addActionListener(e -> {
                    climateLocation.setSelectedWeather(weather);
                    fireLocationChanged(climateLocation);
                });
            }

        } else if (mouseLeftClicked) {
            // A left click reports the location directly; the flag is cleared so the same click is
            // not reported twice.
            fireLocationChanged(climateLocation);
            mouseLeftClicked = false;
        }
    }

    /**
     * Listeners run in the order they were added, on the render thread for left clicks and on the
     * event thread for menu actions.
     */
    private void fireLocationChanged(ClimateLocation location) {
        for (LocationListener locationListener : locationListeners) {
            locationListener.locationChanged(location);
        }
    }

    /**
     * Refills the shared tooltip with the translated city name; processMouseEvents shows it next
     * to the cursor.
     */
    private void createTooltipPopup(ClimateLocation location) {
        locationTooltip.removeAll();
        String cityName = Translator.translate(location.getCityName());
        JLabel label = new JLabel(String.format("  %s  ", cityName));
        label.setOpaque(true);
        label.setBackground(DefaultGlobe.TOOLTIP_COLOR);

        locationTooltip.setFocusable(false);
        locationTooltip.setOpaque(true);
        locationTooltip.setBackground(DefaultGlobe.TOOLTIP_COLOR);
        locationTooltip.add(label);
    }

    /**
     * Reads one RGBA pixel from the back buffer as floats. AWT counts y from the top and GL from
     * the bottom, so y is flipped with the viewport height: cursor y 100 in a viewport 505 high
     * reads row 405. Alpha is set to 0, so the color's getRGB holds just the packed RGB value.
     */
    private static Color getPixel(GL2 gl2, int cursorX, int cursorY) {
        FloatBuffer pixel = FloatBuffer.allocate(4);
        int[] viewport = new int[4];
        gl2.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        gl2.glReadBuffer(GL.GL_BACK);
        gl2.glReadPixels(cursorX,
                         viewport[3] - cursorY,
                         1,
                         1,
                         GL.GL_RGBA,
                         GL.GL_FLOAT,
                         pixel);

        return new Color(pixel.get(0), pixel.get(1), pixel.get(2), 0.0f);
    }

    /**
     * Compares red, green and blue only; alpha is ignored.
     */
    private boolean isColor(Color picked, Color compare) {
        return picked.getRed() == compare.getRed() && picked.getGreen() == compare.getGreen()
               && picked.getBlue() == compare.getBlue();
    }

    /**
     * Listeners receive each location reported by a left click or a popup menu entry.
     */
    @Override
    public void addLocationListener(LocationListener locationListener) {
        locationListeners.add(locationListener);
    }

    /**
     * Replaces the contents in place. Picking indices follow the new order from the next
     * color-coded pass.
     */
    @Override
    public void updateLocations(Collection<ClimateLocation> climateLocations) {
        logger.trace("updateLocations()");
        data.clear();
        data.addAll(climateLocations);
    }

    /**
     * Listeners are told in fireReshaped after each reshape.
     */
    @Override
    public void addReshapeListener(ReshapeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeReshapeListener(ReshapeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The globe is itself the AWT component to add to a container.
     */
    @Override
    public Component asComponent() {
        return this;
    }
}
