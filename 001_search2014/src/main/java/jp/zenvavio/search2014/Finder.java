package jp.zenvavio.search2014;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Visits the files of one search on the search thread. A file whose name has the extension and
 * whose text matches the keyword goes into the queue as its absolute path. A file or folder that
 * can't be read is skipped, and reported in an alert when permission errors are on. An interrupt
 * ends the walk.
 */
public class Finder extends SimpleFileVisitor<Path> {

    private final PathMatcher matcher;
    private final BlockingQueue<String> queue;
    private final Pattern keyWord;
    private final boolean permissionError;
    private final AnchorPane mainAnchor;

    /**
     * An invalid extension glob or keyword pattern throws an unchecked PatternSyntaxException,
     * which fails the search task.
     */
    public Finder(String pattern, BlockingQueue<String> queue, String keyWord, boolean caseSensitive, boolean permissionError, AnchorPane mainAnchor) {
        // "*" stands for every file, including names without an extension.
        this.matcher = FileSystems.getDefault().getPathMatcher("*".equals(pattern) ? "glob:*" : "glob:*." + pattern);
        this.queue = queue;
        this.keyWord = caseSensitive ? Pattern.compile(keyWord) : Pattern.compile(keyWord, Pattern.CASE_INSENSITIVE);
        this.permissionError = permissionError;
        this.mainAnchor = mainAnchor;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        return Thread.currentThread().isInterrupted() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        }
        // A walk limited to depth 1 hands the folders inside the location here too.
        if (attrs.isDirectory() || !matcher.matches(file.getFileName())) {
            return FileVisitResult.CONTINUE;
        }
        try {
            if (keyWord.matcher(new String(Files.readAllBytes(file))).find()) {
                queue.put(file.toAbsolutePath().toString());
            }
        } catch (IOException ex) {
            return visitFileFailed(file, ex);
        } catch (InterruptedException ex) {
            return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) {
        if (Thread.currentThread().isInterrupted()) {
            return FileVisitResult.TERMINATE;
        }
        if (permissionError) {
            Platform.runLater(() -> {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("Alert.fxml"));
                try {
                    loader.load();
                } catch (IOException ex) {
                    Logger.getLogger(Finder.class.getName()).log(Level.SEVERE, null, ex);
                }
                AlertController controller = loader.getController();
                controller.setAlert("Permission error.", file.toAbsolutePath() + " can't be read (" + exc + ").");

                Scene scene = new Scene(loader.getRoot());
                scene.getStylesheets().add(getClass().getResource("alert.css").toExternalForm());

                Stage alertDialog = new Stage(StageStyle.UTILITY);
                alertDialog.setScene(scene);
                alertDialog.initOwner(mainAnchor.getScene().getWindow());
                alertDialog.initModality(Modality.WINDOW_MODAL);
                alertDialog.setResizable(false);
                alertDialog.setTitle("Permission error.");
                alertDialog.show();

                controller.shakeWindow(alertDialog);
            });
        }
        return FileVisitResult.CONTINUE;
    }
}
