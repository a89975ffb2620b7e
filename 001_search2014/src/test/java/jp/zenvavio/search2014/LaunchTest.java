package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in its own process, with the preloader named by the javafx.preloader property
 * as in the start command.
 */
class LaunchTest {

    @TempDir
    Path dir;

    private List<String> run(String how) throws Exception {
        // A search of this folder waits on the pipe until the program ends.
        assertEquals(0, new ProcessBuilder("mkfifo", dir.resolve("pipe.txt").toString()).start().waitFor());
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavafx.preloader=jp.zenvavio.search2014_preloader.Search2014_Preloader",
                LaunchProbe.class.getName(), how, dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        List<String> lines = new String(process.getInputStream().readAllBytes()).lines().collect(Collectors.toList());
        // System.exit(-1) ends the program.
        assertEquals(255, process.exitValue(), lines.toString());
        return lines;
    }

    @Test
    void startShowsTheSplashWithAQuoteThenFadesInTheMainWindow() throws Exception {
        List<String> lines = run("exit");
        assertTrue(lines.get(0).matches("splash 800\\.0x533\\.0 \\S.+"), lines.toString());
        assertEquals("main 1", lines.get(1));
    }

    @Test
    void closingTheMainWindowEndsARunningSearchAndTheProgram() throws Exception {
        run("close");
    }
}
