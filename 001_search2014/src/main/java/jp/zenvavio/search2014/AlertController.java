package jp.zenvavio.search2014;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Controller for the alert dialog (Alert.fxml): a message, its details, and a button that closes
 * the dialog. The dialog can be shaken to catch the eye.
 */
public class AlertController implements Initializable {

    @FXML
    private Label messageLabel;
    @FXML
    private Label detailsLabel;
    @FXML
    private Button closeButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    public void handleClose(ActionEvent event) {
        ((Stage) closeButton.getScene().getWindow()).close();
    }

    void setAlert(String message, String details) {
        messageLabel.setText(message);
        detailsLabel.setText(details);
    }

    /**
     * Moves the shown dialog left and right a few times, then back to where it was.
     */
    void shakeWindow(Stage stage) {
        int[] offsetsX = {10, -10, 10, -10, 10, -10, 0};
        shake(stage, offsetsX, new int[offsetsX.length]);
    }

    /**
     * Moves the shown dialog by random offsets, then back to where it was.
     */
    void randomShakeWindow(Stage stage) {
        Random random = new SecureRandom();
        int[] offsetsX = new int[7];
        int[] offsetsY = new int[7];
        for (int i = 0; i < offsetsX.length - 1; i++) {
            offsetsX[i] = random.nextInt(21) - 10;
            offsetsY[i] = random.nextInt(21) - 10;
        }
        shake(stage, offsetsX, offsetsY);
    }

    private void shake(Stage stage, int[] offsetsX, int[] offsetsY) {
        double x = stage.getX();
        double y = stage.getY();
        Timeline timeline = new Timeline();
        for (int i = 0; i < offsetsX.length; i++) {
            double toX = x + offsetsX[i];
            double toY = y + offsetsY[i];
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(50 * (i + 1)), e -> {
                stage.setX(toX);
                stage.setY(toY);
            }));
        }
        timeline.play();
    }
}
