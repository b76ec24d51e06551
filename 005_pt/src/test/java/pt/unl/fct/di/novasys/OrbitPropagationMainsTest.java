package pt.unl.fct.di.novasys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.main.AdamsBasedOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.CowellOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.DSSTOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.EnckeOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.GraggBulirschStoerOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.HermiteInterpolationOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.KeplerianOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.RungeKuttaOrbitPropagationMain;
import pt.unl.fct.di.novasys.main.SGPOrbitPropagationMain;
import pt.unl.fct.di.novasys.utils.CSVRecord;
import pt.unl.fct.di.novasys.utils.CSVUtils;

/** Each orbit main writes its Time,X,Y,Z CSV from its shipped config (shortened to 600 s). */
class OrbitPropagationMainsTest {

    private static final Path OUT = Path.of("target", "orbit-mains");

    /** Runs a main with its shipped config, overriding the keys given, and returns the rows it wrote. */
    private static List<CSVRecord> run(Consumer<String[]> main, String name, String... overrides) throws IOException {
        Files.createDirectories(OUT);
        Properties props = new Properties();
        try (FileReader r = new FileReader("config-" + name + ".properties")) {
            props.load(r);
        }
        String results = OUT.resolve(name + ".csv").toString();
        props.setProperty("orbit_results_path", results);
        props.setProperty("propagation_duration", "600");
        for (int i = 0; i < overrides.length; i += 2)
            props.setProperty(overrides[i], overrides[i + 1]);
        Path config = OUT.resolve(name + ".properties");
        try (FileWriter w = new FileWriter(config.toFile())) {
            props.store(w, null);
        }
        Files.deleteIfExists(Path.of(results));
        main.accept(new String[]{config.toString()});
        assertEquals("Time,X,Y,Z", Files.readAllLines(Path.of(results)).get(0));
        return CSVUtils.readOrbitData(results);
    }

    /** Checks 61 rows 10 s apart, starting at first, with every radius (km) in [min, max]. */
    private static void check(List<CSVRecord> rows, double first, double min, double max) {
        assertEquals(61, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            CSVRecord row = rows.get(i);
            assertEquals(first + 10 * i, row.getTime(), 1e-9);
            double r = Math.sqrt(row.getX() * row.getX() + row.getY() * row.getY() + row.getZ() * row.getZ()) / 1000;
            assertTrue(r >= min && r <= max, "radius " + r + " km at t=" + row.getTime());
        }
    }

    @Test
    void eachMainWritesItsOrbit() throws IOException {
        // Numerical propagators: 7000 km start at 7.5 km/s, just under circular speed.
        check(run(RungeKuttaOrbitPropagationMain::main, "rk"), 0, 6700, 7000.001);
        check(run(AdamsBasedOrbitPropagationMain::main, "adams"), 0, 6700, 7000.001);
        check(run(CowellOrbitPropagationMain::main, "cowell"), 0, 6700, 7000.001);
        check(run(GraggBulirschStoerOrbitPropagationMain::main, "gbs"), 0, 6700, 7000.001);
        // a = 7000 km, e = 0.01: radius within a(1 - e) .. a(1 + e)
        check(run(DSSTOrbitPropagationMain::main, "dsst"), 0, 6920, 7080);
        List<CSVRecord> kepler = run(KeplerianOrbitPropagationMain::main, "kepler");
        check(kepler, 0, 6930, 7070);
        // ISS TLE (2008): about 350 km above the Earth
        check(run(SGPOrbitPropagationMain::main, "sgp"), 0, 6650, 6800);

        String keplerCsv = OUT.resolve("kepler.csv").toString();
        // Encke moves each Keplerian point one 10 s step ahead
        List<CSVRecord> encke = run(EnckeOrbitPropagationMain::main, "encke", "encke_input_orbit_data_path", keplerCsv);
        check(encke, 10, 6900, 7100);
        // Hermite interpolates at the sample dates: it gives the samples back
        List<CSVRecord> hermite = run(HermiteInterpolationOrbitPropagationMain::main, "hermite",
                "hermite_input_orbit_data_path", keplerCsv);
        check(hermite, 0, 6930, 7070);
        for (int i = 0; i < kepler.size(); i++)
            assertEquals(kepler.get(i).getX(), hermite.get(i).getX(), 1.0);
    }

    @Test
    void mainFailsWhenItCannotWriteItsOrbit() {
        // The results folder does not exist, so the CSV cannot be created
        String results = OUT.resolve("missing").resolve("kepler.csv").toString();
        assertThrows(UncheckedIOException.class,
                () -> run(KeplerianOrbitPropagationMain::main, "kepler", "orbit_results_path", results));
    }
}
