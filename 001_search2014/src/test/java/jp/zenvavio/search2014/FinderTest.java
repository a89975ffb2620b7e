/*
 * Tests the file visitor on its own, with no window: find walks the temp folder with a fresh
 * queue, the keyword "key", case sensitivity on and permission reports off, and returns what was
 * queued. One test checks that the extension glob must match the whole extension while "*" takes
 * every name. The other checks that an interrupted thread ends the visit at once and queues
 * nothing.
 */
package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.channels.ClosedByInterruptException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FinderTest {

    @TempDir
    Path dir;

    private Set<String> find(String pattern) throws Exception {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // With permission reports off, visitFileFailed never reaches the anchor, so null can be
        // passed.
        Files.walkFileTree(dir, new Finder(pattern, queue, "key", true, false, null));
        // The walk order isn't fixed, so the hits are compared as a set.
        return new HashSet<>(queue);
    }

    @Test
    void extensionMatchesTheWholeExtensionAndStarTakesEveryFile() throws Exception {
        Path c = FxTestSupport.write(dir.resolve("a.c"), "key");
        Path cpp = FxTestSupport.write(dir.resolve("a.c++"), "key");
        Path plain = FxTestSupport.write(dir.resolve("README"), "key");
        Path cc = FxTestSupport.write(dir.resolve("a.cc"), "key");

        // "c" becomes the glob "*.c", which matches a.c but not a.cc or a.c++, and README has no
        // dot at all.
        assertEquals(Set.of(c.toString()), find("c"));
        assertEquals(Set.of(cpp.toString()), find("c++"));
        // "*" becomes "glob:*", so README, which has no extension, is found too.
        assertEquals(Set.of(c.toString(), cpp.toString(), plain.toString(), cc.toString()), find("*"));
    }

    @Test
    void interruptEndsTheWalkWithoutReports() throws Exception {
        Path file = FxTestSupport.write(dir.resolve("a.txt"), "key");
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Finder finder = new Finder("*", queue, "key", true, true, null);
        // Finder checks the flag of the current thread, which is this test thread.
        Thread.currentThread().interrupt();
        try {
            assertEquals(FileVisitResult.TERMINATE, finder.visitFile(file, Files.readAttributes(file, BasicFileAttributes.class)));
            // Permission reports are on here, so TERMINATE shows the interrupt check comes before
            // any alert is scheduled.
            assertEquals(FileVisitResult.TERMINATE, finder.visitFileFailed(file, new ClosedByInterruptException()));
        } finally {
            // Clears the flag so it doesn't reach later tests that run on this thread.
            Thread.interrupted();
        }
        assertEquals(Set.of(), Set.copyOf(queue));
    }
}
