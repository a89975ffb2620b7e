package jp.zenvavio.search2014;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

/**
 * Controller for the help window (Browser.fxml). It shows the usage page shipped with the program.
 */
public class BrowserController implements Initializable {

    @FXML
    private WebView webView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webView.getEngine().load(getClass().getResource("usage.html").toExternalForm());
    }
}
