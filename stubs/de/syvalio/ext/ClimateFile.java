/*
 * Plain Java replacement of the native climate library, written for this project from the way the
 * project's code calls it. This class holds one parsed climate file.
 */
package de.syvalio.ext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * An immutable climate series read from a {@code .wac} text file: {@code Key=Value} header lines
 * ({@code #} comments), the {@code Columns} line, then one row of numbers per time step. A file
 * that cannot be read still gives an instance, which carries the error code and the faulty line.
 */
final class ClimateFile {
    static final int CHANNELS = 34;
    static final int TA = 0, HREL = 6, ISGH = 11, ISDH = 12, ISD = 14, ILAH = 16, ILTH = 17, RN = 19, WD = 21,
            WS = 22, PSTA = 24, PMSL = 25;
    private static final String[] NAMES = {"TA", "HREL", "ISGH", "ISDH", "ISD", "ISM", "ILAH", "ILTH", "ILM", "RN",
        "RM", "WD", "WS", "WV", "PSTA", "PMSL", "CI"};
    private static final int[] CODES = {0, 6, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};

    final int error;
    final int faultyLine;
    final String stationName;
    /** Header longitude, latitude, time zone, altitude; NaN if absent. */
    final double[] geo;
    final double dt;
    final int n;
    /** Values per channel code, null for a channel the file lacks. */
    final double[][] data;

    private ClimateFile(final int error, final int faultyLine, final String stationName, final double[] geo,
                        final double dt, final int n, final double[][] data) {
        this.error = error;
        this.faultyLine = faultyLine;
        this.stationName = stationName;
        this.geo = geo;
        this.dt = dt;
        this.n = n;
        this.data = data;
    }

    private static ClimateFile failure(final int error, final int line) {
        return new ClimateFile(error, line, "", new double[]{Double.NaN, Double.NaN, Double.NaN, Double.NaN}, 1, 0,
                new double[CHANNELS][]);
    }

    boolean has(final int code) {
        return code >= 0 && code < CHANNELS && data[code] != null;
    }

    static ClimateFile load(final String path) {
        final File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return failure(libWUFIClimate.ERR_FILE, 0);
        }
        // by name only, so that a broken header is reported with its line by readWac
        return path.toLowerCase(Locale.ROOT).endsWith(".wac") ? readWac(file) : failure(libWUFIClimate.ERR_FORMAT, 0);
    }

    /** True for a {@code .wac} name whose header reaches a Columns line. Never throws. */
    static boolean isWac(final String path) {
        if (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".wac")) {
            return false;
        }
        try (BufferedReader in = reader(new File(path))) {
            String line;
            for (int i = 0; i < 500 && (line = in.readLine()) != null; i++) {
                line = line.replace("\uFEFF", "").trim();
                final int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (eq < 1) {
                    return false;
                }
                if (line.substring(0, eq).trim().equalsIgnoreCase("Columns")) {
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return false;
    }

    private static BufferedReader reader(final File file) throws IOException {
        // InputStreamReader replaces malformed bytes instead of throwing
        return new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8));
    }

    private static ClimateFile readWac(final File file) {
        String station = "";
        final double[] geo = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        double dt = 1;
        int declared = -1, declaredLine = 0, lineNo = 0;
        int[] columns = null;
        try (BufferedReader in = reader(file)) {
            String line;
            while (columns == null && (line = in.readLine()) != null) {
                lineNo++;
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final int eq = line.indexOf('=');
                if (eq < 1) {
                    return failure(libWUFIClimate.ERR_HEADER, lineNo);
                }
                final String value = line.substring(eq + 1).trim();
                try {
                    switch (line.substring(0, eq).trim().toLowerCase(Locale.ROOT)) {
                        case "stationname": station = value; break;
                        case "longitude": geo[0] = Double.parseDouble(value); break;
                        case "latitude": geo[1] = Double.parseDouble(value); break;
                        case "timezone": geo[2] = Double.parseDouble(value); break;
                        case "altitude": geo[3] = Double.parseDouble(value); break;
                        case "timestep": dt = Double.parseDouble(value); break;
                        case "datalines": declared = Integer.parseInt(value); declaredLine = lineNo; break;
                        case "columns": columns = columns(value); break;
                        default: break;
                    }
                } catch (NumberFormatException e) {
                    return failure(libWUFIClimate.ERR_HEADER, lineNo);
                }
                if (!(dt > 0) || columns != null && columns.length == 0) {
                    return failure(libWUFIClimate.ERR_HEADER, lineNo);
                }
            }
            if (columns == null) {
                return failure(libWUFIClimate.ERR_HEADER, lineNo);
            }
            double[][] rows = new double[columns.length][declared > 0 ? Math.min(declared, 1 << 20) : 8760];
            int n = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                final String[] f = line.split("\\s+");
                if (f.length != columns.length) {
                    return failure(libWUFIClimate.ERR_DATA, lineNo);
                }
                if (n == rows[0].length) {
                    for (int c = 0; c < rows.length; c++) {
                        rows[c] = Arrays.copyOf(rows[c], 2 * n);
                    }
                }
                try {
                    for (int c = 0; c < f.length; c++) {
                        rows[c][n] = Double.parseDouble(f[c]);
                    }
                } catch (NumberFormatException e) {
                    return failure(libWUFIClimate.ERR_DATA, lineNo);
                }
                n++;
            }
            if (n == 0 || declared >= 0 && declared != n) {
                return failure(libWUFIClimate.ERR_HEADER, declaredLine);
            }
            final double[][] data = new double[CHANNELS][];
            for (int c = 0; c < columns.length; c++) {
                if (columns[c] >= 0) {
                    data[columns[c]] = Arrays.copyOf(rows[c], n);
                }
            }
            complete(data, n);
            return new ClimateFile(0, 0, station, geo, dt, n, data);
        } catch (IOException | RuntimeException e) {
            return failure(libWUFIClimate.ERR_FILE, lineNo);
        }
    }

    /** Channel code per column; -1 for an unknown mnemonic, a column that is read and ignored. */
    private static int[] columns(final String value) {
        final String[] names = value.isEmpty() ? new String[0] : value.split("[\\s,;]+");
        final int[] codes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            codes[i] = -1;
            for (int k = 0; k < NAMES.length; k++) {
                codes[i] = names[i].equalsIgnoreCase(NAMES[k]) ? CODES[k] : codes[i];
            }
        }
        return codes;
    }

    /**
     * Relative humidity in percent becomes a fraction; a missing global or direct horizontal
     * radiation is derived from the other two radiation channels.
     */
    private static void complete(final double[][] data, final int n) {
        if (data[HREL] != null && Arrays.stream(data[HREL]).anyMatch(v -> v > 1.5)) {
            Arrays.setAll(data[HREL], i -> data[HREL][i] / 100);
        }
        final double[] d = data[ISD] == null ? new double[n] : data[ISD];
        if (data[ISGH] == null && data[ISDH] != null) {
            data[ISGH] = new double[n];
            Arrays.setAll(data[ISGH], i -> data[ISDH][i] + d[i]);
        } else if (data[ISDH] == null && data[ISGH] != null) {
            data[ISDH] = new double[n];
            Arrays.setAll(data[ISDH], i -> Math.max(0, data[ISGH][i] - d[i]));
        }
    }
}
