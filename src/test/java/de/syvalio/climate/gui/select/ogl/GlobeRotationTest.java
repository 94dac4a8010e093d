package de.syvalio.climate.gui.select.ogl;

import de.syvalio.climate.gui.select.ogl.svgl.Projection;
import de.syvalio.climate.gui.select.ogl.svgl.SVGReader;
import de.syvalio.climate.gui.select.ogl.svgl.Vertex3f;
import de.syvalio.climate.gui.util.Euler;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The globe view turns by two angles: Euler gives a quaternion per angle, Matrix4f makes the
 * rotations and multiplies them as DefaultGlobe.setView does, and get() hands the result to
 * glMultMatrixf in column-major order.
 */
class GlobeRotationTest {
    /**
     * Allows for float rounding of sine and cosine at pi/2.
     */
    private static final float EPS = 1e-6f;

    /** The rotation of DefaultGlobe.setView for the two angles in radians. */
    private static float[] view(double longitude, double latitude) {
        Matrix4f current = new Matrix4f();
        Matrix4f last = new Matrix4f();
        current.setIdentity();
        last.set(current);
        // The first argument turns about y and the second about x, as the first test shows.
        current.setRotation(Euler.toQuaternion(longitude, 0));
        // current = rotation * last, so each new rotation is applied after those already in last.
        current.mul(current, last);
        last.set(current);
        current.setRotation(Euler.toQuaternion(0, latitude));
        current.mul(current, last);
        float[] m = new float[16];
        current.get(m);
        return m;
    }

    @Test
    void headingTurnsAboutYAndBankAboutXInColumnMajorOrder() {
        float[] identity = new float[16];
        new Matrix4f().get(identity);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, identity, EPS,
                "a new matrix is the identity");

        // heading pi/2 about y: x -> -z, z -> x; columns are the images of the axes
        float[] heading = view(Math.PI / 2, 0);
        // Column-major: m[0..3] is the image of x, (0, 0, -1), and m[8..11] that of z, (1, 0, 0).
        assertArrayEquals(new float[]{0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1}, heading, EPS);

        // bank pi/2 about x: y -> z, z -> -y
        float[] bank = view(0, Math.PI / 2);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1}, bank, EPS);
    }

    @Test
    void latitudeTiltIsAppliedAfterTheLongitudeTurn() {
        // R = bank * heading: x -> (heading) -z -> (bank) y; the other order would leave x at -z
        float[] m = view(Math.PI / 2, Math.PI / 2);
        // First column: x ends at y.
        assertArrayEquals(new float[]{0, 1, 0, 0}, new float[]{m[0], m[1], m[2], m[3]}, EPS);
        // Third column: z goes to x under the heading, and the bank about x leaves it there.
        assertArrayEquals(new float[]{1, 0, 0, 0}, new float[]{m[8], m[9], m[10], m[11]}, EPS);
    }

    @Test
    void outlinesWithoutStyleAreReadAndAnOffsetInXLeavesTheLatitudes() throws Exception {
        // SVG lets an outline go without a style attribute
        new SVGReader(DefaultGlobe.RADIUS).read(new ByteArrayInputStream("<svg><polyline points=\"10,20 300,150\"/></svg>"
                .getBytes(StandardCharsets.UTF_8)), "outline.svg", Projection.PlatteCarre);
        // longitude does not use the offset at all, and latitude uses only its y
        Vertex3f min = new Vertex3f(0, 0), max = new Vertex3f(728, 364), centred = new Vertex3f(10, 20), shifted = new Vertex3f(10, 20);
        // The same point with x offsets 0 and 100 must give the same coordinates.
        centred.scale(min, max, new Vertex3f(0, 0), DefaultGlobe.RADIUS, 0.5f, Projection.PlatteCarre);
        shifted.scale(min, max, new Vertex3f(100, 0), DefaultGlobe.RADIUS, 0.5f, Projection.PlatteCarre);
        // xyz is private and read by reflection.
        Field xyz = Vertex3f.class.getDeclaredField("xyz");
        xyz.setAccessible(true);
        assertArrayEquals((double[]) xyz.get(centred), (double[]) xyz.get(shifted));
    }
}
