/*
 * Starts the JavaFX application: it loads the main layout and its stylesheet, hands the stage to
 * the controller so closing the window stops any search and ends the program, then fades the
 * window in.
 */
package jp.zenvavio.search2014;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Search2014 extends Application {
    @Override
    public void start(Stage stage) throws Exception {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        loader.load();
        
        AnchorPane root = loader.getRoot();

        Scene scene = new Scene(root);

        scene.getStylesheets().add(getClass().getResource("search.css").toExternalForm());

        FXMLDocumentController controller = loader.getController();
        controller.setStage(stage);

        stage.setScene(scene);

        Image myIcon = new Image(getClass().getResource("icon/sakura_icon.png").toExternalForm());
        stage.getIcons().add(myIcon);

        stage.setTitle("Search 2014");

        // The stage's opacity is bound to this property from 0, so it is shown invisible; the
        // timeline holds 0 for the first second, then rises linearly to fully opaque at two
        // seconds.
        DoubleProperty opacityProperty = new SimpleDoubleProperty(0.0);
        stage.opacityProperty().bind(opacityProperty);

        Timeline timeline = new Timeline(
                new KeyFrame(new Duration(1000),
                new KeyValue(opacityProperty, 0.0)),
                new KeyFrame(new Duration(2000),
                new KeyValue(opacityProperty, 1.0)));
        stage.show();
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch creates an instance and calls start on the FX thread.
        launch(args);
    }
}
