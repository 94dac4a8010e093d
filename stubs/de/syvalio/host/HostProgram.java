package de.syvalio.host;

import de.syvalio.climate.V6;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the host program that embeds the climate editor (not the real host, which is not rebuilt).
 * It drives {@link V6} through its static methods as a host does, and nothing more.
 * <p>
 * Arguments: {@code [climateFolder [xmlFile [versionId]]]}; the edition defaults to LIGHT (1).
 * Commands on standard input: {@code xml}, {@code name <id>}, {@code desc <id>}, {@code geo <path>},
 * {@code select <0|1>} (outdoor or indoor side), {@code unit <id>}, {@code new}, {@code quit}.
 */
public final class HostProgram {

    private HostProgram() {
    }

    public static void main(final String[] args) throws Exception {
        final String climateFolder = Path.of(args.length > 0 ? args[0] : "climate").toAbsolutePath().toString();
        final int versionId = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        V6.initialize(climateFolder, 0, 0, versionId, 0, 18529);

        final JFrame frame = new JFrame("Host");
        SwingUtilities.invokeAndWait(() -> {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(1000, 760);
        });
        // the frame itself, so the select dialog is owned by it and the host's focus policy is installed
        V6.getWeatherEditor(0xEEEEEE, frame, false);
        V6.setWeatherEditorVisible(true);
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));

        V6.setXMLString(args.length > 1 ? Files.readString(Path.of(args[1])) : defaultXml());
        V6.selectWeather(0);
        V6.selectWeather(1);

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] cmd = line.trim().split("\\s+", 2);
            final String arg = cmd.length > 1 ? cmd[1] : "";
            switch (cmd[0]) {
                case "xml" -> System.out.println(V6.getXMLString());
                case "name" -> System.out.println(V6.getWeatherFileName(Integer.parseInt(arg)));
                case "desc" -> System.out.println(V6.getWeatherFileDescription(Integer.parseInt(arg)));
                case "geo" -> System.out.println(V6.getGeoData(arg));
                case "select" -> V6.selectWeather(Integer.parseInt(arg));
                case "unit" -> V6.setUnitId(Integer.parseInt(arg));
                case "new" -> V6.onNewProject();
                case "quit" -> {
                    V6.onShutdown();
                    return;
                }
                default -> System.out.println("commands: xml | name <id> | desc <id> | geo <path> | select <0|1> | unit <id> | new | quit");
            }
        }
        V6.onShutdown();
    }

    private static String defaultXml() throws IOException {
        try (InputStream stream = V6.class.getResourceAsStream("/de/syvalio/climate/defaultV6XML.xml")) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
