/*
 * Shows a JavaFX preloader splash: an undecorated 800x533 window with a splash image and one
 * randomly picked quote, which disappears when the application is about to start. `start` builds
 * the scene through `createPreloaderScene` and shows it, keeping the stage and an embedded flag in
 * fields. `handleStateChangeNotification` later reads those fields to either hide the window at
 * once or fade it out over three seconds and then hide it. Progress updates are ignored, so the
 * splash content never changes after it appears.
 */
package jp.zenvavio.search2014_preloader;

import java.security.SecureRandom;
import java.util.Random;

import javafx.animation.FadeTransition;
import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class Search2014_Preloader extends Preloader {

    Label label;
    Stage stage;
    /**
     * Set in `start` from the stage width and read only when the application is about to start, to
     * choose between hiding at once and fading out.
     */
    boolean isEmbedded = false;

    private Scene createPreloaderScene() {
        // Pane を生成
        AnchorPane pane = new AnchorPane();
        // Image を生成、設定
        // スプラッシュ画像を用意
        Image image = new Image(this.getClass().getResource("splash/sakura_splash.png").toExternalForm());
        // The image is resolved relative to this class's package. The file
        // `splash/sakura_splash.png` must exist there, because `getResource` returns null for a
        // missing resource, and scene creation then fails.
        ImageView view = new ImageView(image);
        pane.getChildren().add(view);
        AnchorPane.setTopAnchor(view, 0.0);
        AnchorPane.setLeftAnchor(view, 0.0);
        AnchorPane.setRightAnchor(view, 0.0);

        // Label を生成、設定
        label = new Label();
        // The label is anchored to the bottom and to both sides, so it spans the pane width less
        // 10 px on each side and sits 10 px above the bottom edge.
        pane.getChildren().add(label);
        AnchorPane.setBottomAnchor(label, 10.0);
        AnchorPane.setLeftAnchor(label, 10.0);
        AnchorPane.setRightAnchor(label, 10.0);
        // `nextInt(24)` yields 0 to 23 inclusive, and every value has a case, so the label always
        // gets text. The case number does not always match the field suffix: 6 selects
        // `AlbertEinstein_23`, and 7 to 23 select `_6` to `_22`.
        Random rnd = new SecureRandom();
        switch (rnd.nextInt(24)) {
            case 0:
                label.setText(AlbertEinstein_0);
                break;
            case 1:
                label.setText(AlbertEinstein_1);
                break;
            case 2:
                label.setText(AlbertEinstein_2);
                break;
            case 3:
                label.setText(AlbertEinstein_3);
                break;
            case 4:
                label.setText(AlbertEinstein_4);
                break;
            case 5:
                label.setText(AlbertEinstein_5);
                break;
            case 6:
                label.setText(AlbertEinstein_23);
                break;
            case 7:
                label.setText(AlbertEinstein_6);
                break;
            case 8:
                label.setText(AlbertEinstein_7);
                break;
            case 9:
                label.setText(AlbertEinstein_8);
                break;
            case 10:
                label.setText(AlbertEinstein_9);
                break;
            case 11:
                label.setText(AlbertEinstein_10);
                break;
            case 12:
                label.setText(AlbertEinstein_11);
                break;
            case 13:
                label.setText(AlbertEinstein_12);
                break;
            case 14:
                label.setText(AlbertEinstein_13);
                break;
            case 15:
                label.setText(AlbertEinstein_14);
                break;
            case 16:
                label.setText(AlbertEinstein_15);
                break;
            case 17:
                label.setText(AlbertEinstein_16);
                break;
            case 18:
                label.setText(AlbertEinstein_17);
                break;
            case 19:
                label.setText(AlbertEinstein_18);
                break;
            case 20:
                label.setText(AlbertEinstein_19);
                break;
            case 21:
                label.setText(AlbertEinstein_20);
                break;
            case 22:
                label.setText(AlbertEinstein_21);
                break;
            case 23:
                label.setText(AlbertEinstein_22);
                break;
        }
        // Right alignment inside the full-width label puts the quote in the lower right corner of
        // the splash.
        label.setAlignment(Pos.CENTER_RIGHT);
        // The `dropshadow` arguments are blur type, colour, radius 3, spread 0.3 and x and y
        // offsets of 3 px, so the pink shadow falls down and to the right.
        label.setStyle("-fx-font-size: 18px;"
                + "-fx-font-weight: bold; "
                + "-fx-text-fill:  cyan ; "
                + "-fx-effect:dropshadow(gaussian, pink,3,0.3,3,3);"
                + "-fx-fill: linear-gradient(from 0% 0% to 0% 100%, white 0%, red 100%);");
        // The scene size is fixed at 800x533 and does not depend on the image's own size.
        return (new Scene(pane, 800, 533));
    }

    /**
     * Treats a stage that already has a positive width when handed in as embedded, and keeps it
     * for the later state change. `initStyle` must run before `show`, because JavaFX rejects a
     * style change once the stage is visible. The scene is attached before showing, so the first
     * frame already contains the image and quote.
     */
    public void start(Stage stage) throws Exception {
        isEmbedded = stage.getWidth() > 0;
        this.stage = stage;
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(createPreloaderScene());
        stage.show();
    }

    /**
     * Left empty, so loading progress has no visible effect on the splash.
     */
    public void handleProgressNotification(ProgressNotification pn) {
    }

    /**
     * Only `BEFORE_START`, sent just before the application's own `start`, is acted on. A stage
     * that is neither showing nor embedded is hidden directly. Otherwise the root node's opacity
     * animates from 1.0 to 0.0 over 3000 ms.
     */
    public void handleStateChangeNotification(StateChangeNotification scn) {
        if (scn.getType() == StateChangeNotification.Type.BEFORE_START) {
            if (!stage.isShowing() && !isEmbedded) {
                stage.hide();
            } else {
                FadeTransition ft = new FadeTransition(Duration.millis(3000), stage.getScene().getRoot());
                ft.setFromValue(1.0);
                ft.setToValue(0.0);
                // Hiding runs in the finish handler, so the window stays open until the fade ends.
                // Hiding right after `play` would remove the window before any fading is seen.
                ft.setOnFinished(event -> stage.hide());
                ft.play();
            }
        }
    }

    /**
     * Quote texts are read only by the switch in `createPreloaderScene`. Adding a quote needs a
     * new field, a new case and a larger `nextInt` bound, or the new field is never picked.
     */
    private final String AlbertEinstein_0 = "Logic will get you from A to B. Imagination will take you everywhere.";
    private final String AlbertEinstein_1 = "Anyone who has never made a mistake has never tried anything new.";
    private final String AlbertEinstein_2 = "If you can’t explain it to a six year old, you don’t understand it yourself.";
    private final String AlbertEinstein_3 = "In the middle of difficulty lies opportunity.";
    private final String AlbertEinstein_4 = "Life is like riding a bicycle. To keep your balance you must keep moving.";
    private final String AlbertEinstein_5 = "The difference between genius and stupidity is that genius has its limits.";
    private final String AlbertEinstein_6 = "Try not to become a man of success but rather to become a man of value.";
    private final String AlbertEinstein_7 = "A perfection of means, and confusion of aims, seems to be our main problem.";
    private final String AlbertEinstein_8 = "Common sense is the collection of prejudices acquired by age 18.";
    private final String AlbertEinstein_9 = "Everything should be made as simple as possible, but not simpler.";
    private final String AlbertEinstein_10 = "I never think of the future. It comes soon enough.";
    private final String AlbertEinstein_11 = "Information is not knowledge.";
    private final String AlbertEinstein_12 = "Intellectuals solve problems, geniuses prevent them.";
    private final String AlbertEinstein_13 = "It’s not that I’m so smart, it’s just that I stay with problems longer.";
    private final String AlbertEinstein_14 = "Life isn’t worth living, unless it is lived for someone else.";
    private final String AlbertEinstein_15 = "Love is a better teacher than duty.";
    private final String AlbertEinstein_16 = "Few are those who see with their own eyes and feel with their own hearts.";
    private final String AlbertEinstein_17 = "Gravitation can not be held responsible for people falling in love.";
    private final String AlbertEinstein_18 = "I have no special talent. I am only passionately curious.";
    private final String AlbertEinstein_19 = "Science is a wonderful thing if one does not have to earn one’s living at it.";
    private final String AlbertEinstein_20 = "The only thing that interferes with my learning is my education.";
    private final String AlbertEinstein_21 = "Truth is what stands the test of experience.";
    private final String AlbertEinstein_22 = "We cannot despair of humanity, since we ourselves are human beings.";
    private final String AlbertEinstein_23 = "Never do anything against conscience even if the state demands it.";
    
}
