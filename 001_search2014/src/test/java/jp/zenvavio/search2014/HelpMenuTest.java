/*
 * Drives the Help menu of a fresh main window. Usage must open exactly one "Help <Usage>" window
 * whose web view ends up on a page titled "Search 2014 Usage". About must open a window owned by
 * the main window, whose 3D scene animates its back and walks Duke, and whose button closes it and
 * stops the back's animation.
 */
package jp.zenvavio.search2014;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class HelpMenuTest extends FxTestSupport {

    @Test
    void usageShowsTheUsagePage() throws Exception {
        Stage stage = openMain();
        onFx(() -> menuItem(stage, "usage").fire());
        waitFor(() -> windows("Help <Usage>").size() == 1);
        WebView webView = fx(() -> (WebView) windows("Help <Usage>").get(0).getScene().lookup("#webView"));
        // The page loads asynchronously, so the title is polled rather than read once.
        waitFor(() -> "Search 2014 Usage".equals(webView.getEngine().getTitle()));
    }

    @Test
    void aboutScalesTheBackToTheMusicWalksDukeAndCloses() throws Exception {
        Stage stage = openMain();
        Stage about = fx(() -> {
            menuItem(stage, "about").fire();
            // The window is looked up in the same FX call as the fire, so it must already be
            // showing when fire returns.
            return windows("Search 2012 ver.1.0").get(0);
        });
        assertSame(stage, about.getOwner());
        // The scene holds the camera, the 3D sub scene and the info pane; the sub scene's first
        // child groups Duke, the board and the back.
        Parent root = about.getScene().getRoot();
        // Indexes 1 and 0 follow the layout in the comment above, so a change to the order of the
        // about scene breaks these casts.
        Group models = fx(() -> (Group) ((SubScene) root.getChildrenUnmodifiable().get(1)).getRoot().getChildrenUnmodifiable().get(0));
        Group duke = (Group) models.getChildren().get(0);
        Group back = (Group) models.getChildren().get(2);
        // A scale away from 1.0 on any piece of the back shows its animation has started, and a
        // translateX below -20 shows Duke has moved.
        waitFor(() -> back.getChildren().stream().anyMatch(mesh -> mesh.getScaleX() != 1.0));
        waitFor(() -> duke.getTranslateX() < -20);

        onFx(() -> ((Button) root.lookup(".button")).fire());
        waitFor(() -> !about.isShowing());
        List<Double> scales = fx(() -> back.getChildren().stream().map(Node::getScaleX).collect(Collectors.toList()));
        Thread.sleep(300);
        // Scales read right after the close and again 300 ms later must be equal, which holds only
        // if the back's animation stopped with the window.
        assertEquals(scales, fx(() -> back.getChildren().stream().map(Node::getScaleX).collect(Collectors.toList())));
    }
}
