package de.syvalio.climate.gui;

import de.syvalio.api.unit.SystemUnits;
import de.syvalio.climate.data.GuiUnitValues;
import de.syvalio.gui.TranslatedUnitLabelBuilder;
import de.syvalio.gui.translation.Translator;
import de.syvalio.unit.Radiation;
import de.syvalio.unit.helper.GuiUnitValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JLabel;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 *
 * A polar item renderer that displays a radiation diagram.
 */
public class RadiationPolarItemRenderer extends DefaultPolarItemRenderer {

    private static final long serialVersionUID = 8293809955163852548L;
	private static final int MAX_COLOR = 0xFF;
	/**
	 * The colour ramp spans four 255-step segments (0..1020), mapped onto 0..2400 W/m².
	 */
	private static final double MAX_ALL_COLOR = 4 * MAX_COLOR;
    private static final double MAX_RADIATION = 2400.0;// in W/m²
    private static final int NUMBER_OF_TICKLINES = 5;
    private final double angle;
    private final double radius;
    private final int n;
    private final Radiation.Solar.Sum radSum = new Radiation.Solar.Sum("0");

    RadiationPolarItemRenderer(double angle, int n) {
        this.angle = angle;
        this.n = n;
        // Assumes n > 1; n = 1 divides by zero and gives an infinite radius. For example, n = 10
        // gives 10 degrees per ring, which fills the 90-degree outer radius.
        this.radius = 90.0 / (n - 1);

        XYToolTipGenerator tt = (dataset, series, item) -> {
            SystemUnits unit = Translator.unit();
            // The tooltip always reads item 1 of the series, the radiation value, whatever item is
            // hovered. Item 0 holds the angle and radius.
            double value = GuiUnitValues.convertTo(dataset.getXValue(series, 1), radSum, unit);
            long v = Math.round(value);
            JLabel l = new TranslatedUnitLabelBuilder(radSum).
                    displayDot(false).displayName(false).createSwing();
                return "" + v + l.getText();
        };
        this.setBaseToolTipGenerator(tt);
    }

    /**
     * Calculate color corresponding to given radiation value. ISGH color code:
     *
     * <table border="0" cellpadding="0" cellspacing="0"> <tr><td><div style="width: 200px;
     * background-color: rgb(255,0,0);">&nbsp;</div></td><td> 0 -- 600 W / m²</td></tr>
     *
     * <tr><td><div style="width: 200px; background-color: rgb(255,255,0);">&nbsp;</div></td><td>
     * 600 -- 1200 W / m²</td></tr> <tr><td><div style="width: 200px; background-color:
     * rgb(0,255,0);">&nbsp;</div></td><td> 1200 -- 1800 W / m²</td></tr>
     *
     * <tr><td><div style="width: 200px; background-color: rgb(0,255,255);">&nbsp;</div></td><td>
     * 1800 -- 2400 W / m²</td></tr> </table>
     *
     * For values above 2400 W / m², value of 2400 W / m² is taken.
     *
     * @param value rad.
     * @return color to be used.
     */
    public static Color getColor(double value) {
        // Values above 2400 are clamped. Negative values give a negative z, and the Color
        // constructor rejects those.
        double v = Math.min(value, MAX_RADIATION);
        // For example, 600 W/m² gives 600*1020/2400 = 255, which is full red. 1200 gives 510,
        // which is yellow.
        int z = Math.toIntExact(Math.round(v * MAX_ALL_COLOR / MAX_RADIATION));
        if (z <= MAX_COLOR) {
            return new Color(z, 0, 0);
        } else if (z <= 510) {
            return new Color(MAX_COLOR, z - MAX_COLOR, 0);
        } else if (z <= 765) {
            return new Color(MAX_COLOR - (z - 510), MAX_COLOR, 0);
        } else {
            return new Color(0, MAX_COLOR, z - 765);
        }
    }

    /**
     * Returns the squared difference of two coordinates. It is used for the x and y parts of a
     * Euclidean distance.
     */
    private static int sqr_dist(int i1, int i2) {
        int x = i2 - i1;
        return x * x;
    }

    @Override
    public void drawRadialGridLines(Graphics2D g2, PolarPlot plot, ValueAxis axis, List ticks,
                                    Rectangle2D dataArea) {
        boolean drawOutlineOnly = false;

        g2.setFont(axis.getTickLabelFont());
        g2.setPaint(plot.getRadiusGridlinePaint());
        g2.setStroke(plot.getRadiusGridlineStroke());

        double centerValue;
        if (axis.isInverted()) {
            centerValue = axis.getUpperBound();
        } else {
            centerValue = axis.getLowerBound();
        }

        Point center = plot.translateToJava2D(0.0, centerValue, axis, dataArea);

        // The first ring sits at half a step, and the second-to-last increment is also half a
        // step. The rings then land at r/2, 3r/2, …, ending on 90.
        double value = radius / 2;
        double angleDegrees = plot.isCounterClockwise()
                ? plot.getAngleOffset() : plot.getAngleOffset() * -1;

        // Works like draw grid circles
        g2.setStroke(plot.getRadiusGridlineStroke());
        if (drawOutlineOnly) {
            // Outer radius of the plot
            value = 90.0;
            Point p = plot.translateToJava2D(angleDegrees, value, axis, dataArea);

            // The ring radius is taken from the horizontal pixel offset only. This assumes
            // translateToJava2D at angleDegrees returns a point straight right of the centre.
            int r = p.x - center.x;
            int x = center.x - r;
            int y = center.y - r;
            int d = 2 * r;
            Ellipse2D circle = new Ellipse2D.Double(x, y, d, d);

            g2.setPaint(plot.getRadiusGridlinePaint());
            g2.draw(circle);
        } else {
            // //////////////////////////////////////////////////////////////////////
            // The grid circles:
            // /////////////////
            for (int i = 0; i < n; i++) {
                // Calculate the radius of the current grid line
                Point p = plot.translateToJava2D(angleDegrees, value, axis, dataArea);
                g2.setColor(new Color(128, 128, 128));
                g2.setStroke(new BasicStroke(0.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.5f,
                        new float[]{6.0f, 6.0f}, 0.0f));
                // The last circle lies on the outline and is drawn with a thick solid stroke
                if (i == n - 2) {
                    value += radius / 2;
                } else {
                    value += radius;
                    // The final iteration draws the thick outline, but p was computed before value
                    // advanced, so it uses the current ring's position.
                    if (i == n - 1) {
                        g2.setStroke(new BasicStroke(2.0f));
                        g2.setPaint(plot.getRadiusGridlinePaint());
                    }
                }

                // Draw the oval
                int r = p.x - center.x;
                int x = center.x - r;
                int y = center.y - r;
                int d = 2 * r;
                Ellipse2D circle = new Ellipse2D.Double(x, y, d, d);
                g2.draw(circle);
            }

            // //////////////////////////////////////////////////////////////////////
            // The tick lines:
            // ///////////////
            // Determine the tick line position
            double tickLineRadialValue = 0;

            // These five rings, 0 to 80 in steps of 20, are drawn with the plain gridline paint
            // over the dashed rings.
            for (int i = 0; i < NUMBER_OF_TICKLINES; i++) {
                // Calculate the radius of the current tick
                Point p = plot.translateToJava2D(angleDegrees, tickLineRadialValue, axis, dataArea);

                g2.setStroke(new BasicStroke(1.0f));
                tickLineRadialValue += 20.0;

                // Draw the oval
                int r = p.x - center.x;
                int x = center.x - r;
                int y = center.y - r;
                int d = 2 * r;
                Ellipse2D circle = new Ellipse2D.Double(x, y, d, d);

                g2.setPaint(plot.getRadiusGridlinePaint());

                g2.draw(circle);
            }
        }
    }

    /**
     * @param g2 the graphics device.
     * @param dataArea the data area.
     * @param info information about the plot.
     * @param plot the plot.
     * @param dataset the dataset.
     * @param series the series index.
     */
    public void drawSeries(Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info,
                           PolarPlot plot, XYDataset dataset, int series) {
        EntityCollection entities = null;
        if (info != null) {
            entities = info.getOwner().getEntityCollection();
        }

        int index = plot.indexOf(dataset);
        ValueAxis axis = plot.getAxisForDataset(index);
        Arc2D area = new Arc2D.Float(Arc2D.PIE);

        Point center = plot.translateToJava2D(0.0, 0.0, axis, dataArea);

        // Item 0 supplies the wedge's start angle (x) and radius (y). Item 1 x supplies the
        // radiation value used for colour and tooltip.
        double angle_left = dataset.getXValue(series, 0);
        double radius = dataset.getYValue(series, 0);
        // Center each datablock (i.e. wedge-shape)
        angle_left += angle / 2;

        Point p = plot.translateToJava2D(angle_left, radius, axis, dataArea);
        // The fields of p are reused to hold squared offsets. Their sum gives the pixel radius of
        // the data point from the centre.
        p.x = sqr_dist(center.x, p.x);
        p.y = sqr_dist(center.y, p.y);

        radius = Math.sqrt(p.x + p.y);
        area.setArcByCenter(center.x, center.y, radius, angle_left, angle, Arc2D.PIE);

        g2.setColor(getColor(dataset.getXValue(series, 1)));
        g2.fill(area);

        if (entities != null) {
            String tip = null;
            XYToolTipGenerator generator = this.getToolTipGenerator(series, 0);
            if (generator != null) {
                tip = generator.generateToolTip(dataset, series, 0);
            }
            // Only one entity, for item 0, is added per series, so each wedge gets exactly one
            // tooltip region.
            XYItemEntity entity = new XYItemEntity(area, dataset, series, 0, tip, null);
            entities.add(entity);
        }
    }
}
