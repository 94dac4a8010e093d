/*
 * Plain Java replacement of the native climate library, written for this project from the way the
 * project's code calls it. This class is one open climate handle with its own time cursor.
 */
package de.syvalio.ext;

import java.time.LocalDate;
import java.util.Arrays;

/**
 * One open climate: a file handle, a derived series (models 1-3) or the analytic sine model (0).
 * Time t counts hours from the date given to {@link #start}; step i covers [i·dt, (i+1)·dt) and
 * reading is cyclic, so reads after the last step still work.
 */
abstract class ClimateHandle {
    /** Geodata order longitude, latitude, time zone, altitude and their "absent" values. */
    private static final double[] SENTINELS = {-33, -32, -34, -35};
    private static final double P0 = 1013.25;

    final int n;
    final double dt;
    final int error;
    final int faultyLine;
    private long startDay = LocalDate.of(2004, 1, 1).toEpochDay();
    private double startHour;
    double t;

    ClimateHandle(final int n, final double dt, final int error, final int faultyLine) {
        this.n = n;
        this.dt = dt;
        this.error = error;
        this.faultyLine = faultyLine;
    }

    /** Temperature °C, relative humidity fraction and pressure hPa of the current step. */
    abstract void climate(double[] out);

    synchronized int start(final int year, final int month, final int day, final double hour) {
        try {
            startDay = LocalDate.of(year, month, day).toEpochDay();
        } catch (RuntimeException e) {
            return libWUFIClimate.ERR_PARAMS;
        }
        startHour = hour;
        t = 0;
        return error;
    }

    synchronized int step(final double dtHours) {
        t += dtHours;
        return error;
    }

    /** Index of the current step, cyclic over the data. */
    final int index() {
        return n <= 0 ? 0 : (int) Math.floorMod((long) Math.floor(t / dt + 1e-9), (long) n);
    }

    /** Fractional day of the year (1 = 1 January 0:00 of the start year) at t + offset hours. */
    final double dayOfYear(final double offset) {
        return LocalDate.ofEpochDay(startDay).getDayOfYear() + (startHour + t + offset) / 24;
    }

    /** Channel 0..33 at the cursor, NaN if not available (derived handles are read via climate only). */
    double channel(final int code) {
        return Double.NaN;
    }

    /** Geodata k = 0 longitude, 1 latitude, 2 time zone, 3 altitude. */
    double geo(final int k) {
        return SENTINELS[k];
    }

    static boolean known(final double v, final int k) {
        return !Double.isNaN(v) && v > -1e10 && v != SENTINELS[k];
    }

    synchronized int value(final int code, final double[] val, final int off) {
        if (error != 0 && code != 129 && code != 134) {
            return error;
        }
        final double v;
        switch (code) {
            case 129: v = geo(3); break;
            case 133: v = dt; break;
            case 134: v = geo(2); break;
            case 135: v = t >= n * dt - 1e-9 ? 1 : 0; break;
            case 136: v = available(ClimateFile.ILAH) || available(ClimateFile.ILTH) ? 1 : 0; break;
            case 141: v = 0; break; // no ground temperatures in .wac files
            case 147: v = available(ClimateFile.WS) || available(ClimateFile.WD) ? 1 : 0; break;
            case 150: v = startDay + startHour / 24; break;
            default: v = code >= 0 && code < ClimateFile.CHANNELS ? channel(code) : Double.NaN; break;
        }
        if (Double.isNaN(v)) {
            return libWUFIClimate.ERR_CHANNEL;
        }
        val[off] = v;
        return 0;
    }

    synchronized boolean available(final int code) {
        return error == 0 && code >= 0 && code < ClimateFile.CHANNELS && !Double.isNaN(channel(code));
    }

    int oriented(final double azimuth, final double inclination, final double p1, final double p2, final double[] o) {
        return libWUFIClimate.ERR_CHANNEL;
    }

    int setGeo(final double lon, final double lat, final double tz, final double alt) {
        return libWUFIClimate.ERR_CHANNEL;
    }

    String station() {
        return "";
    }

    /** Saturation vapour pressure in Pa (Magnus, over water from 0 °C, over ice below). */
    static double pSat(final double ta) {
        return ta >= 0 ? 611.2 * Math.exp(17.62 * ta / (243.12 + ta)) : 611.2 * Math.exp(22.46 * ta / (272.62 + ta));
    }

    /** Saturation vapour density in kg/m³. */
    static double vSat(final double ta) {
        return pSat(ta) / (461.5 * (ta + 273.15));
    }

    /** Centred cyclic running mean over a window of w steps. */
    static double[] runningMean(final double[] x, final int w) {
        final int len = x.length;
        // at most len values, so no value is counted twice
        final int half = Math.max(0, Math.min(w / 2, (len - 1) / 2));
        final double[] out = new double[len];
        double sum = 0;
        for (int j = -half; j <= half; j++) {
            sum += x[Math.floorMod(j, len)];
        }
        for (int i = 0; i < len; i++) {
            out[i] = sum / (2 * half + 1);
            sum += x[Math.floorMod(i + half + 1, len)] - x[Math.floorMod(i - half, len)];
        }
        return out;
    }

    /** Linear interpolation in {x ascending, y}, constant beyond the ends. */
    static double table(final double[][] xy, final double x) {
        final double[] xs = xy[0], ys = xy[1];
        int i = 0;
        while (i < xs.length && x > xs[i]) {
            i++;
        }
        if (i == 0 || i == xs.length) {
            return ys[i == 0 ? 0 : xs.length - 1];
        }
        return ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
    }

    /** A handle on a climate file with the 36 parameter slots and geodata set by setGeoData. */
    static final class FileHandle extends ClimateHandle {
        private static final int[] GEO_SLOTS = {8, 7, 9, 6};
        final ClimateFile file;
        private final double[] params;
        /** An all-zero parameter array (header reads) means "no parameters". */
        private final boolean paramsGiven;
        private final double[] override = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        /** Per-step cache of getOrientedClimateData, valid while t == cacheT. */
        private double cacheT = Double.NaN;
        private double sunS, sunW, sunU, beam, diffuse, global, ilah, ilth, rain, windN, windE;

        FileHandle(final ClimateFile file, final double[] params) {
            super(file.n, file.dt, file.error, file.faultyLine);
            this.file = file;
            this.params = params;
            this.paramsGiven = Arrays.stream(params).anyMatch(v -> v != 0);
        }

        private double param(final int slot, final double fallback) {
            return slot < params.length ? params[slot] : fallback;
        }

        private double at(final int code, final int i) {
            return file.has(code) ? file.data[code][i] + (code == ClimateFile.TA ? param(5, 0) : 0) : 0;
        }

        /** setGeoData beats the file header, which beats the parameter slots 6-9. */
        @Override
        double geo(final int k) {
            if (known(override[k], k)) {
                return override[k];
            }
            if (!Double.isNaN(file.geo[k])) {
                return file.geo[k];
            }
            return paramsGiven && known(param(GEO_SLOTS[k], Double.NaN), k) ? params[GEO_SLOTS[k]] : super.geo(k);
        }

        @Override
        synchronized int setGeo(final double lon, final double lat, final double tz, final double alt) {
            override[0] = lon;
            override[1] = lat;
            override[2] = tz;
            override[3] = alt;
            cacheT = Double.NaN;
            return error;
        }

        @Override
        String station() {
            return file.stationName;
        }

        @Override
        double channel(final int code) {
            return file.has(code) && n > 0 ? at(code, index()) : Double.NaN;
        }

        @Override
        synchronized void climate(final double[] out) {
            final int i = index();
            out[0] = at(ClimateFile.TA, i);
            out[1] = at(ClimateFile.HREL, i);
            out[2] = pressure(i);
        }

        /** Station pressure in hPa: PSTA, else PMSL (or standard) reduced to the altitude. */
        double pressure(final int i) {
            if (file.has(ClimateFile.PSTA)) {
                return file.data[ClimateFile.PSTA][i];
            }
            final double alt = known(geo(3), 3) ? Math.max(geo(3), -500) : 0;
            final double pmsl = file.has(ClimateFile.PMSL) ? file.data[ClimateFile.PMSL][i] : P0;
            return pmsl * Math.pow(1 - 2.25577e-5 * alt, 5.25588);
        }

        /** Solar position at the middle of the step and the horizontal values of the step. */
        private void prepare() {
            final int i = index();
            final double lat = known(geo(1), 1) ? Math.toRadians(geo(1)) : 0;
            final double tz = known(geo(2), 2) ? geo(2) : known(geo(0), 0) ? Math.rint(geo(0) / 15) : 0;
            final double lon = known(geo(0), 0) ? geo(0) : 15 * tz;
            final double day = dayOfYear(dt / 2);
            final double b = 2 * Math.PI * (day - 1) / 365;
            final double decl = 0.006918 - 0.399912 * Math.cos(b) + 0.070257 * Math.sin(b)
                    - 0.006758 * Math.cos(2 * b) + 0.000907 * Math.sin(2 * b)
                    - 0.002697 * Math.cos(3 * b) + 0.00148 * Math.sin(3 * b);
            final double eot = 229.18 * (0.000075 + 0.001868 * Math.cos(b) - 0.032077 * Math.sin(b)
                    - 0.014615 * Math.cos(2 * b) - 0.040849 * Math.sin(2 * b));
            final double clock = (day - Math.floor(day)) * 24;
            final double omega = Math.toRadians(15 * (clock + (4 * (lon - 15 * tz) + eot) / 60 - 12));
            // sun vector in south, west, up
            sunS = Math.sin(lat) * Math.cos(decl) * Math.cos(omega) - Math.cos(lat) * Math.sin(decl);
            sunW = Math.cos(decl) * Math.sin(omega);
            sunU = Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(omega);
            final double dh = Math.max(0, at(ClimateFile.ISDH, i));
            final double d = Math.max(0, at(ClimateFile.ISD, i));
            // beam with the sun below ~3° or above the solar constant counts as diffuse, so that
            // direct + diffuse on the horizontal stay equal to the global radiation
            beam = sunU < 0.05 ? 0 : Math.min(dh / sunU, 1367);
            diffuse = d + dh - beam * sunU;
            global = dh + d;
            ilah = at(ClimateFile.ILAH, i);
            ilth = at(ClimateFile.ILTH, i);
            rain = Math.max(0, at(ClimateFile.RN, i));
            final double wd = Math.toRadians(at(ClimateFile.WD, i));
            windN = at(ClimateFile.WS, i) * Math.cos(wd);
            windE = at(ClimateFile.WS, i) * Math.sin(wd);
            cacheT = t;
        }

        /**
         * azimuth from south (west positive), inclination from the horizontal. o[0] isotropic sky
         * diffuse, o[1] direct, o[2] ground reflected (albedo slot 2), o[3] atmospheric counter
         * radiation, o[4] 0, o[5] terrestrial long-wave, o[6] RN·(p1 + p2·WS·cos(WD − bearing)).
         */
        @Override
        synchronized int oriented(final double azimuth, final double inclination, final double p1, final double p2,
                                  final double[] o) {
            if (error != 0) {
                return error;
            }
            if (t != cacheT) {
                prepare();
            }
            final double cb = Math.cos(inclination), sb = Math.sin(inclination);
            final double cg = Math.cos(azimuth), sg = Math.sin(azimuth);
            o[0] = diffuse * (1 + cb) / 2;
            o[1] = beam * Math.max(0, sb * cg * sunS + sb * sg * sunW + cb * sunU);
            o[2] = param(2, 0.2) * global * (1 - cb) / 2;
            o[3] = ilah * (1 + cb) / 2;
            o[4] = 0;
            o[5] = ilth * (1 - cb) / 2;
            // wall bearing from north is 180° + azimuth: its unit vector is (north −cg, east −sg)
            o[6] = Math.max(0, rain * (p1 - p2 * (windN * cg + windE * sg)));
            return 0;
        }
    }

    /** Models 1-3: indoor temperature, humidity and pressure precomputed for every parent step. */
    static final class SeriesHandle extends ClimateHandle {
        private final double[] ta, rh, p;

        private SeriesHandle(final double[] ta, final double[] rh, final double[] p, final double dt) {
            super(ta.length, dt, 0, 0);
            this.ta = ta;
            this.rh = rh;
            this.p = p;
        }

        @Override
        synchronized void climate(final double[] out) {
            final int i = index();
            out[0] = ta[i];
            out[1] = rh[i];
            out[2] = p[i];
        }

        /** Model 1 EN 15026, 2 ISO 13788 or 3 ASHRAE 160 on the parent's data; null for bad parameters. */
        static SeriesHandle derive(final FileHandle parent, final int model, final double[] q) {
            final int len = parent.n, id = q.length > 0 ? (int) q[0] : -1;
            final double[] te = new double[len], phe = new double[len], p = new double[len];
            final double[] ti = new double[len], phi = new double[len];
            for (int i = 0; i < len; i++) {
                te[i] = parent.at(ClimateFile.TA, i);
                phe[i] = Math.min(1, Math.max(0, parent.at(ClimateFile.HREL, i)));
                p[i] = parent.pressure(i);
            }
            final int day = (int) Math.round(24 / parent.dt);
            if (model == 1) {
                // EN 15026: indoor T and RH from tables over the daily mean outdoor temperature;
                // presets id 1 normal (30/60 %), id 2 high (40/70 %); id 4 sends both tables
                final double[][] tRh, tTi;
                if (id == 1 || id == 2) {
                    final double r = id == 1 ? 0 : .1;
                    tRh = new double[][]{{-20, -10, 20, 30}, {.3 + r, .3 + r, .6 + r, .6 + r}};
                    tTi = new double[][]{{-20, 10, 20, 30}, {20, 20, 25, 25}};
                } else if (id == 4 && (tRh = pairs(q, 1)) != null) {
                    tTi = pairs(q, 2 + 2 * tRh[0].length);
                } else {
                    return null;
                }
                if (tTi == null) {
                    return null;
                }
                final double[] tm = runningMean(te, day);
                for (int i = 0; i < len; i++) {
                    ti[i] = table(tTi, tm[i]);
                    phi[i] = Math.min(1, table(tRh, tm[i]));
                }
            } else if (model == 2 && q.length >= 2) {
                // ISO 13788: constant θi; vapour density = monthly mean outdoor + excess Δν(T) g/m³;
                // presets classes 1-4 (ids 0-3); id 4 sends the table (class 5 and user classes)
                final double[][] dv;
                if (id >= 0 && id <= 3) {
                    final double cold = 2 * (id + 1);
                    dv = new double[][]{{-20, 0, 20, 30}, {cold, cold, 1, 1}};
                } else {
                    dv = id == 4 ? pairs(q, 2) : null;
                }
                if (dv == null) {
                    return null;
                }
                final double[] ve = new double[len];
                for (int i = 0; i < len; i++) {
                    ve[i] = phe[i] * vSat(te[i]);
                }
                final int month = (int) Math.round(730 / parent.dt);
                final double[] tm = runningMean(te, month), vm = runningMean(ve, month);
                for (int i = 0; i < len; i++) {
                    ti[i] = q[1];
                    phi[i] = Math.min(1, Math.max(0, (vm[i] + table(dv, tm[i]) / 1000) / vSat(q[1])));
                }
            } else if (model == 3 && q.length >= 6) {
                // ASHRAE 160: T = 24 h mean outdoor T + offset within the set points; humidity
                // ratio = 24 h mean outdoor ratio + HL; type 2 caps RH at the set point
                final double[] we = new double[len];
                for (int i = 0; i < len; i++) {
                    final double pv = phe[i] * pSat(te[i]);
                    we[i] = 0.622 * pv / (p[i] * 100 - pv);
                }
                final double[] tm = runningMean(te, day), wm = runningMean(we, day);
                for (int i = 0; i < len; i++) {
                    ti[i] = id >= 1 ? Math.min(q[3], Math.max(q[2], tm[i] + q[1])) : Math.max(q[2], tm[i] + q[1]);
                    final double pv = (wm[i] + q[5]) * p[i] * 100 / (0.622 + wm[i] + q[5]);
                    phi[i] = Math.min(id == 2 && q[4] > 0 ? q[4] : 1, pv / pSat(ti[i]));
                }
            } else {
                return null;
            }
            return new SeriesHandle(ti, phi, p, parent.dt);
        }

        /** Table at q[at] = count, then count (x, y) pairs with x ascending; null if malformed. */
        private static double[][] pairs(final double[] q, final int at) {
            final int count = at < q.length ? (int) q[at] : 0;
            if (count < 1 || at + 2 * count >= q.length) {
                return null;
            }
            final double[][] xy = new double[2][count];
            for (int i = 0; i < count; i++) {
                xy[0][i] = q[at + 1 + 2 * i];
                xy[1][i] = q[at + 2 + 2 * i];
                if (i > 0 && xy[0][i] < xy[0][i - 1]) {
                    return null;
                }
            }
            return xy;
        }
    }

    /** Model 0: annual sine courses x = mean + amp·cos(2π(d − d_max)/365), evaluated at t. */
    static final class SineHandle extends ClimateHandle {
        private final double[] v;

        /** RH mean, amplitude, day of max, then T mean, amplitude, day of max. */
        private SineHandle(final double... values) {
            super(8760, 1, 0, 0);
            v = values;
        }

        /** Presets 0-3 of the project or the values of id 4; null for an unknown id. */
        static SineHandle of(final double[] q) {
            switch (q.length < 1 ? -1 : (int) q[0]) {
                case 0: return new SineHandle(.45, .15, 228, 21, 1, 154);
                case 1: return new SineHandle(.50, .10, 228, 21, 1, 154);
                case 2: return new SineHandle(.55, .05, 228, 21, 1, 154);
                case 3: return new SineHandle(.80, .08, 349, 9, 9, 196);
                case 4: return q.length < 7 ? null : new SineHandle(Arrays.copyOfRange(q, 1, 7));
                default: return null;
            }
        }

        @Override
        synchronized void climate(final double[] out) {
            final double d = dayOfYear(0);
            out[0] = v[3] + v[4] * Math.cos(2 * Math.PI * (d - v[5]) / 365);
            out[1] = Math.min(1, Math.max(0, v[0] + v[1] * Math.cos(2 * Math.PI * (d - v[2]) / 365)));
            out[2] = P0;
        }
    }
}
