/*
 * Renders a source text into a TextFlow with each match of a search pattern highlighted. textMake
 * stores its arguments, then on the JavaFX application thread walks the matches in order. It adds
 * plain 16px Text nodes for the gaps and bold red, shadowed, gradient-filled Text nodes for the
 * matches, so the flow reads as the full text.
 */
package jp.zenvavio.search2014;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * FXML Controller class
 *
 */
public class SearchFileController implements Initializable {

    @FXML
    private AnchorPane mainAnchor;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private TextFlow textFlow;
    private String keyWord,sourceText;
    private boolean caseSensitive;
 
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }    

	/**
	 * The keyword is compiled as a regular expression, not a literal, so characters such as . or *
	 * act as regex operators; nodes are appended to whatever the flow already holds.
	 */
	void textMake(String _sourceText, String _keyWord, boolean _caseSensitive){
		sourceText = _sourceText;// テキスト全文
		keyWord = _keyWord;// 検索文字列
		caseSensitive = _caseSensitive;// 大文字の検索する
		// Node building is queued with Platform.runLater because the TextFlow's children may only
		// be changed on the JavaFX thread; the method returns before any node exists.
		Platform.runLater(()->{
        	// pos marks the end of the text already emitted; each gap from pos to the next match
        	// start becomes a plain node.
        	int pos=0;
			// 大文字を区別する
			Pattern _pattern = Pattern.compile(_keyWord);
			// 大文字を区別しない
			Pattern _pattern2 = Pattern.compile(_keyWord, Pattern.CASE_INSENSITIVE);
			// 大文字を区別しない
			Matcher matcher_i = _pattern2.matcher(_sourceText);
			// 大文字を区別する
			Matcher matcher = _pattern.matcher(_sourceText);
			// Both patterns are compiled, but only the matcher chosen by caseSensitive is used.
			// For example, with source abcAbc, keyword a and case-insensitive search, the match at
			// 0 gives a highlighted a and pos 1, the match at 3 gives a plain bc and a highlighted
			// A, and then the tail bc is plain.
			if(!caseSensitive){
				while ( matcher_i.find() ){// 大文字を区別しない
					int start = matcher_i.start();// 一致する現在のIndex位置
					int end = matcher_i.end();// 一致した最後のIndex位置
					// A match at index 0 has no preceding text, so only the highlighted node is
					// added.
					if( start == 0 ){
						Text text = new Text( _sourceText.substring(start,end) );
						text.setStyle("-fx-font-size: 16px;"
								+ "-fx-font-weight: bold; "
								+ "-fx-fill: red; "
								+ "-fx-effect:dropshadow(gaussian, pink,3,0.3,3,3);"
								+ "-fx-fill: linear-gradient(from 0% 0% to 0% 100%, white 0%, red 100%);");
						textFlow.getChildren().add(text);
						pos = end;
						continue;
					}
					if( pos != start ){
						String temp = _sourceText.substring(pos, start);
						Text text = new Text(temp);
						text.setStyle("-fx-font-size: 16px;");
						textFlow.getChildren().add(text);
					}
					Text text = new Text( _sourceText.substring(start,end) );
					text.setStyle("-fx-font-size: 16px;"
							+ "-fx-font-weight: bold; "
							+ "-fx-fill: red; "
							+ "-fx-effect:dropshadow(gaussian, pink,3,0.3,3,3);"
							+ "-fx-fill: linear-gradient(from 0% 0% to 0% 100%, white 0%, red 100%);");
					textFlow.getChildren().add(text);
					pos = end;
				}
				
				// Adds the text after the last match, or the whole text when nothing matched.
				if( pos<_sourceText.length() ){
					String temp = _sourceText.substring(pos, _sourceText.length());
					Text text = new Text(temp);
					text.setStyle("-fx-font-size: 16px;");
					textFlow.getChildren().add(text);
				}
				
			}else{
				// Mirrors the branch above step for step, using the case-sensitive matcher.
				while ( matcher.find() ){// 大文字を区別する
					int start = matcher.start();// 一致する現在のIndex位置
					int end = matcher.end();// 一致した最後のIndex位置
					if( start == 0 ){
						Text text = new Text( _sourceText.substring(start,end) );
						text.setStyle("-fx-font-size: 16px;"
								+ "-fx-font-weight: bold; "
								+ "-fx-fill: red; "
								+ "-fx-effect:dropshadow(gaussian, pink,3,0.3,3,3);"
								+ "-fx-fill: linear-gradient(from 0% 0% to 0% 100%, white 0%, red 100%);");
						textFlow.getChildren().add(text);
						pos = end;
						continue;
					}
					if( pos != start ){
						String temp = _sourceText.substring(pos, start);
						Text text = new Text(temp);
						text.setStyle("-fx-font-size: 16px;");
						textFlow.getChildren().add(text);
					}
					Text text = new Text( _sourceText.substring(start,end) );
					text.setStyle("-fx-font-size: 16px;"
							+ "-fx-font-weight: bold; "
							+ "-fx-fill: red; "
							+ "-fx-effect:dropshadow(gaussian, pink,3,0.3,3,3);"
							+ "-fx-fill: linear-gradient(from 0% 0% to 0% 100%, white 0%, red 100%);");
					textFlow.getChildren().add(text);
					pos = end;
				}
				if( pos<_sourceText.length() ){
					String temp = _sourceText.substring(pos, _sourceText.length());
					Text text = new Text(temp);
					text.setStyle("-fx-font-size: 16px;");
					textFlow.getChildren().add(text);
				}
			}    
			
		});
	}
    
    

}
