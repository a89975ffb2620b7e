/*
 * Shows a transparent, application-modal About window in which an imported 3D figure walks over an
 * imported board while the 3D camera orbits it and looping background music plays. The constructor
 * runs makeWindow, which loads three OBJ models, binds DoubleProperty fields to Rotate, translate
 * and scale transforms, then starts the music (dance), the limb Timeline (walkMotion) and an
 * AnimationTimer. From then on, setting a field moves a node. Each timer frame moves the camera
 * around a circle and steps the figure, turning it at the board's edges. The class is its own
 * AudioSpectrumListener, so spectrumDataUpdate scales the back meshes band by band. Close calls
 * stopLine, fades the root out over one second, then hides the stage.
 */
package jp.zenvavio.search2014;

import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.obj.ObjModelImporter;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;
import java.util.stream.IntStream;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.Reflection;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.media.AudioSpectrumListener;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * about3DWindow<br>
 * BGMに合わせてDukeが3Dボード上を歩き回るAboutウインドウを表示する.
 */
class About3DWindow implements AudioSpectrumListener {

	// マウスのドラッグで3Dグループを回転させるための変数
	private double anchorAngleX;				// マウスのドラッグで動かす変数
	/**
	 * Together with anchorAngleX, holds the group's rotation at mouse press, so a drag adds its
	 * offset to these rather than to the live angles.
	 */
	private double anchorAngleY;				// マウスのドラッグで動かす変数
	/**
	 * Bound to the X rotation of allGroup and changed only by mouse dragging; angleY works the
	 * same way for the Y rotation.
	 */
	private final DoubleProperty angleX = new SimpleDoubleProperty(0);   // X軸まわりの回転角
	private final DoubleProperty angleY = new SimpleDoubleProperty(0);   // Y軸まわりの回転角
	/**
	 * Scene coordinates of the last mouse press, the origin for drag offsets.
	 */
	private double anchorX;
	private double anchorY;

	// ダンス
	DoubleProperty angleWalk_r_X = new SimpleDoubleProperty(0);
	/**
	 * The four walk angles are driven by dukeAnim and bound to the leg and arm Rotates, so the
	 * limbs move whenever the Timeline writes them.
	 */
	DoubleProperty angleWalk_l_X = new SimpleDoubleProperty(0);
	DoubleProperty angleWalk_l_arm = new SimpleDoubleProperty(0);
	DoubleProperty angleWalk_r_arm = new SimpleDoubleProperty(0);

	/**
	 * These nine properties are bound to the sub-camera's translate, scale and X/Y/Z rotation;
	 * makeWindow overwrites their starting values before the first frame.
	 */
	private final DoubleProperty xPos = new SimpleDoubleProperty(0);
	private final DoubleProperty yPos = new SimpleDoubleProperty(0);
	private final DoubleProperty zPos = new SimpleDoubleProperty(-1000);
	private final DoubleProperty sxPos = new SimpleDoubleProperty(1);
	private final DoubleProperty syPos = new SimpleDoubleProperty(1);
	private final DoubleProperty szPos = new SimpleDoubleProperty(1);
	private final DoubleProperty rxPos = new SimpleDoubleProperty(0);
	private final DoubleProperty ryPos = new SimpleDoubleProperty(0);
	private final DoubleProperty rzPos = new SimpleDoubleProperty(0);

	// ダンス
	private final DoubleProperty turnAngleY = new SimpleDoubleProperty(0);
	/**
	 * Bound to the figure group's X rotation; turnAngleY, bound to its Y rotation, holds the
	 * heading that turn() animates.
	 */
	private final DoubleProperty turnAngleX = new SimpleDoubleProperty(0);
	private AudioSpectrumListener audioSpectrumListener;
	/**
	 * Built when the object is created, from a resource resolved next to this class.
	 */
	private final Media bgm = new Media(
			getClass().getResource("Music/Bgm/bgm.mp3").toExternalForm());
	private MediaPlayer mp_bgm;
	/**
	 * Indexed by spectrum band in spectrumDataUpdate, so it needs at least as many meshes as the 8
	 * bands requested in dance.
	 */
	private MeshView[] backMesh;	// サウンドスペクトラムで拡大縮小させるため

	/**
	 * Displacement per frame, not per second, so walking speed follows the frame rate.
	 */
	private double d_vx;											// ダンスの移動方向の指定(1フレームあたりの移動量)
	private double d_vz;											// 　〃
	/**
	 * Camera orbit angle in degrees, summed over frames without wrapping.
	 */
	private double azimuth;											// 視点の方向
	/**
	 * Zero means no frame has been handled yet; update uses it to skip the first frame.
	 */
	private long previousHandledTime;
	/**
	 * Orbit speed in degrees per second: at 15 one full circle takes 24 seconds.
	 */
	private final DoubleProperty azimuthRateProperty = new SimpleDoubleProperty(15);
	/**
	 * Camera elevation in degrees; 7 puts the camera about 670 units above the centre (sin 7° ×
	 * 5500).
	 */
	private final DoubleProperty elevationProperty = new SimpleDoubleProperty(7);
	private static final double SUBCAMERA_RADIUS = 5500;

	/**
	 * The running animations are kept in fields so stopLine can stop them.
	 */
	private Timeline dukeAnim;
	private AnimationTimer walkTimer_g;
	private Timeline turn_g;

	// ボタンのスタイル 
	private final String HOVERED_BUTTON_STYLE = "-fx-text-fill: magenta; -fx-font-size: 14pt;  -fx-background-color:TRANSPARENT;-fx-background-color: white";
	/**
	 * Button styles are swapped by mouse event handlers; the label styles are chosen by a hover
	 * binding.
	 */
	private final String STANDARD_BUTTON_STYLE = "-fx-text-fill: deepskyblue; -fx-font-size: 14pt;  -fx-background-color:TRANSPARENT;-fx-background-color: white";
	private final String PRESSED_BUTTON_STYLE = "-fx-text-fill: lime; -fx-font-size: 14pt;  -fx-background-color:TRANSPARENT;-fx-background-color: white";
	private final String STANDARD_LABEL_STYLE = "-fx-font:  bold 24pt 'serif'; -fx-text-fill: hotpink; -fx-background-color:TRANSPARENT;-fx-background-color: white";
	private final String HOVERED_LABEL_STYLE = "-fx-font:  bold 24pt 'serif'; -fx-text-fill: lime; -fx-background-color:TRANSPARENT;-fx-background-color: white";
	/**
	 * Used only to find the owner window, so it must already sit in a scene that has a window.
	 */
	private final AnchorPane mainAnchor;

	/**
	 * コンストラクタ.
	 * 
	 * @param mainAnchor mainScene用のアンカーペイン
	 */
	About3DWindow(final AnchorPane mainAnchor) {
		super();
		this.mainAnchor = mainAnchor;
		// All building and showing happens inside the constructor; the stage is visible once it
		// returns.
		makeWindow();
	}

	/**
	 *	makeWindow<br>
	 * 	About 3D ポップアップウインドウを表示します。<br>
	 * 	BGMに合わせて歩き回るDukeを表示し、マウスドラッグで回転させることができます。<br>
	 * 	Closeボタンでフェイドアウトして閉じます。<br>
	 */
	private void makeWindow() {
		// 新規stage(3Dのロゴ用)の生成
		final Stage aboutStage = new Stage(StageStyle.TRANSPARENT);
		// Modality must be set before the stage is shown; APPLICATION_MODAL blocks input to the
		// main window while About is open.
		aboutStage.initModality(Modality.APPLICATION_MODAL);
		// オーナーウインドウはメインウインドウ
		aboutStage.initOwner(mainAnchor.getScene().getWindow());

		// シーンには2Dのサーフェイスと3Dのサブカメラを表示

		//各シーンの生成
		final Group root = new Group();
		// The outer scene gets a depth buffer and a transparent fill, so only the drawn content
		// shows.
		final Scene scene = new Scene(root, 800, 450, true);
		scene.setFill(Color.TRANSPARENT);  // 背景色は透過色

		// A camera with fixedEyeAtCameraZero false keeps the 2D overlay (infoPane) laid out in
		// plain pixel coordinates.
		final PerspectiveCamera cam = new PerspectiveCamera(false);
		root.getChildren().add(cam);
		scene.setCamera(cam);

		// 全面の2Dサーフェイスに3Dを載せるための親AnchorPaneのSubSceneを作成
		final AnchorPane subRoot = new AnchorPane();
		subRoot.setBackground(Background.EMPTY);  // 背景色の指定
		// The 3D content lives in its own depth-buffered, antialiased SubScene, apart from the 2D
		// button bar that is drawn over it.
		final SubScene subScene = new SubScene(subRoot, 800, 450, true, SceneAntialiasing.BALANCED);
		subScene.setFill(Color.TRANSPARENT);  // 背景色は透過色

		// With fixedEyeAtCameraZero true, translating the camera moves the eye itself; the far
		// clip of 1e7 easily covers the 5500-unit orbit.
		final PerspectiveCamera subCam = new PerspectiveCamera(true);
		subCam.setFieldOfView(45.5);
		subCam.setNearClip(1.0);
		subCam.setFarClip(1e7);
		subScene.setCamera(subCam);

		// 3Dインポート用のグループの生成
		final Group allGroup = new Group();

		// 3Dデータをインポートする
		// JFX3DのMeshViewへ変換されたポリゴン・データを読み込む
		final ObjModelImporter dukeImporter = new ObjModelImporter();
		final ObjModelImporter boadImporter = new ObjModelImporter();
		final ObjModelImporter backImporter = new ObjModelImporter();

		// If any import fails, the stack trace is printed and makeWindow returns before dance is
		// called, so no music starts and the stage is never shown.
		try {
			URL objUrl = this.getClass().getResource("3dModel/Duke/duke.obj");
			dukeImporter.read(objUrl);
		} catch (ImportException e) {
			e.printStackTrace();
			return;
		}

		// Meshes come back in the file's part order; indexes 2 to 5 are later used as legs and
		// arms, so the model needs at least six parts.
		final MeshView[] dukeMesh = dukeImporter.getImport();
		dukeImporter.close();
		final Group dukeGroup = new Group();
		for (MeshView part : dukeMesh) {
			dukeGroup.getChildren().addAll(part);
		}		

		try {
			URL objUrl = this.getClass().getResource("3dModel/Boad/base.obj");
			boadImporter.read(objUrl);
		} catch (ImportException e) {
			e.printStackTrace();
			return;
		}

		final MeshView[] boadMesh = boadImporter.getImport();
		boadImporter.close();
		final Group boadGroup = new Group();
		for (MeshView part : boadMesh) {
			boadGroup.getChildren().addAll(part);
		}		

		try {
			URL objUrl = this.getClass().getResource("3dModel/AppName/back_duke.obj");
			backImporter.read(objUrl);
		} catch (ImportException e) {
			e.printStackTrace();
			return;
		}

		// Kept in a field rather than a local because the spectrum callback scales these meshes.
		backMesh = backImporter.getImport();
		backImporter.close();
		final Group backGroup = new Group();
		for (MeshView part : backMesh) {
			backGroup.getChildren().addAll(part);
		}		

		//アンビエントライト(環境光)を設定
		AmbientLight ambient = new AmbientLight();
		// Both lights are scoped to allGroup, so they light only the imported models.
		ambient.setColor(Color.rgb(150, 150, 150, 0.6));
		ambient.getScope().addAll(allGroup);

		// PointLight(点光源)を生成
		PointLight point = new PointLight();
		point.setColor(Color.rgb(255, 255, 255, 1.0));
		// Places the point light up and to the left, well in front of the models.
		point.setLayoutX(-700);
		point.setLayoutY(-1000);
		point.setTranslateZ(-2500);
		point.getScope().addAll(allGroup);

		// 3Dグループにモデルを格納する
		allGroup.getChildren().addAll(dukeGroup, boadGroup, backGroup);

		// 3Dサーフェイスにモデル、カメラ、ライトを設定
		subRoot.getChildren().addAll(allGroup, subCam, ambient, point);

		// パネルの生成
		AnchorPane infoPane = new AnchorPane();
		infoPane.setPrefSize(800, 80);

		// ポップアップウインドウ用ボタンの設定
		final HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER_RIGHT);
		hBox.setPadding(new Insets(10, 24, 10, 24));
		infoPane.getChildren().add(hBox);
		AnchorPane.setTopAnchor(hBox, 5.0);
		AnchorPane.setBottomAnchor(hBox, 5.0);
		AnchorPane.setLeftAnchor(hBox, 5.0);
		AnchorPane.setRightAnchor(hBox, 5.0);

		// One Reflection instance is shared by the label and the button.
		Reflection reflection = new Reflection();
		reflection.setTopOpacity(0.5);
		reflection.setBottomOpacity(0.0);
		reflection.setFraction(0.75);
		reflection.setTopOffset(0.05);

		final Label brandNameLabel = new Label("Search 2014 Ver.1.0 by Example Works");
		brandNameLabel.setStyle("-fx-font:  bold 24pt 'serif'; -fx-text-fill: hotpink;"
				+ "-fx-background-color: white;");
		brandNameLabel.setPadding(new Insets(10, 28, 00, 28));
		brandNameLabel.setEffect(reflection);
		hBox.getChildren().add(brandNameLabel);

		final Button closeButton = new Button("Close");
		closeButton.setStyle(STANDARD_BUTTON_STYLE);
		closeButton.setPadding(new Insets(18, 10, 00, 18));
		closeButton.setEffect(reflection);
		hBox.getChildren().add(closeButton);

		// ラベルとボタンのマウス操作での色変更を設定
		changeForegroundOnHoverUsingBinding(brandNameLabel);
		changeForegroundOnMouseUsingEvents(closeButton);

		// ポップアップウインドウの表示
		root.getChildren().addAll(subScene, infoPane);

		//closeメニュー処理
		closeButton.setOnAction(event -> {
			// Music and timers stop at once, before the fade; the disposed player cannot be
			// restarted, so the stage is hidden rather than reused.
			stopLine();
			// ウインドウのフェイドアウト演出の設定
			FadeTransition ft = new FadeTransition(Duration.millis(1000), aboutStage.getScene().getRoot());
			ft.setFromValue(1.0);
			ft.setToValue(0.0);
			ft.setOnFinished(finished -> {
				//舞台を非表示にする
				aboutStage.hide();
			});	//ft.setOnFinished
			// ウインドウのフェイドアウトアニメーションの開始
			ft.play();
		});	// closeButton.setOnAction

		// 3Dグループにアフィン変換を設定
		Rotate xRotate;	// X軸を中心とした回転
		Rotate yRotate;	// Y軸を中心とした回転
		// Applied in list order, the X rotation comes before the Y rotation.
		allGroup.getTransforms().setAll(
				xRotate = new Rotate(0, Rotate.X_AXIS),
				yRotate = new Rotate(0, Rotate.Y_AXIS));

		// マウスのドラッグイベントにアフィン変換を設定
		xRotate.angleProperty().bind(angleX);
		yRotate.angleProperty().bind(angleY);

		// サブシーン上でのマウスドラッグで3Dグループを回転させるイベントの設定
		subScene.setOnMousePressed((MouseEvent me) -> {
			anchorX = me.getSceneX();
			anchorY = me.getSceneY();
			anchorAngleX = angleX.get();
			anchorAngleY = angleY.get();
		}); // setOnMousePressed
		subScene.setOnMouseDragged((MouseEvent me) -> {
			// One degree per pixel: dragging 10 px down raises angleX by 10, and dragging 10 px
			// left raises angleY by 10.
			angleX.set(anchorAngleX - (anchorY - me.getSceneY()));
			angleY.set(anchorAngleY + anchorX - me.getSceneX());
		}); // setOnMouseDragged

		// subCamの移動量を移動用の変数にバインド
		subCam.translateXProperty().bind(xPos);
		subCam.translateYProperty().bind(yPos);
		subCam.translateZProperty().bind(zPos);
		subCam.scaleXProperty().bind(sxPos);
		subCam.scaleYProperty().bind(syPos);
		subCam.scaleZProperty().bind(szPos);

		// subCamの移動用の変数にアフィン変換を設定
		Rotate rxRotate;	// X軸を中心とした回転
		Rotate ryRotate;	// Y軸を中心とした回転
		Rotate rzRotate;	// Z軸を中心とした回転
		// The camera's rotations are applied in X, Y, Z order; only ryPos is changed after setup.
		subCam.getTransforms().setAll(
				rxRotate = new Rotate(0, Rotate.X_AXIS),
				ryRotate = new Rotate(0, Rotate.Y_AXIS),
				rzRotate = new Rotate(0, Rotate.Z_AXIS));

		//移動用の変数の移動量変換をsubCamの変換に関連づけ
		rxRotate.angleProperty().bind(rxPos);
		ryRotate.angleProperty().bind(ryPos);
		rzRotate.angleProperty().bind(rzPos);

		// Dukeの手足にアフィン変換を設定
		Rotate r_legRotate;	// X軸を中心とした回転
		// Replacing each limb mesh's transforms lets it pivot alone inside the figure group; the
		// legs turn about X through the mesh origin.
		dukeMesh[2].getTransforms().setAll(r_legRotate = new Rotate(0, Rotate.X_AXIS));	// 右足

		Rotate l_legRotate;	// X軸を中心とした回転
		dukeMesh[3].getTransforms().setAll(l_legRotate = new Rotate(0, Rotate.X_AXIS));	// 左足

		Rotate r_armRotate;	// Z軸を中心とした回転
		dukeMesh[4].getTransforms().setAll(r_armRotate = new Rotate(0, Rotate.Z_AXIS));	// 右腕

		Rotate l_armRotate;	// X軸を中心とした回転
		// The left arm rotates about X around the pivot (0, -100, 0); the right arm above rotates
		// about Z instead.
		dukeMesh[5].getTransforms().setAll(l_armRotate = new Rotate(0, 0, -100, 0, Rotate.X_AXIS));	// 左腕

		// 歩行アニメーション用の変数にアフィン変換を関連づけ
		r_legRotate.angleProperty().bind(angleWalk_r_X); // 右足
		l_legRotate.angleProperty().bind(angleWalk_l_X); // 左足
		l_armRotate.angleProperty().bind(angleWalk_l_arm); // 左腕
		r_armRotate.angleProperty().bind(angleWalk_r_arm); // 右腕

		// ダンス用のアフィン変換を設定および関連づけ
		Rotate tyRotate;	// Y軸を中心とした回転
		Rotate txRotate;	// X軸を中心とした回転
		// The heading (Y) is applied before the tilt (X) for the whole figure.
		dukeGroup.getTransforms().setAll(
				tyRotate = new Rotate(0, Rotate.Y_AXIS),
				txRotate = new Rotate(0, Rotate.X_AXIS));

		//関連づけ。
		tyRotate.angleProperty().bind(turnAngleY); // 横
		txRotate.angleProperty().bind(turnAngleX); // 縦

		// 動作の開始
		dance();

		// The start direction is 5 units along -x and 6 along -z per frame.
		d_vx = -5;	// ダンスの移動方向の指定
		d_vz = -6;	// 　〃
		dukeGroup.setTranslateX(0);
		final Random random = new SecureRandom();
		// Random start depth from -699 to 0 units.
		dukeGroup.setTranslateZ(-random.nextInt(700));

		// Resets all motion state to start values; the camera position is then derived from
		// azimuth and elevation below.
		turnAngleY.set(0);
		turnAngleX.set(0);
		azimuth = 0;
		previousHandledTime = 0;
		anchorAngleX = 0;
		anchorAngleY = 0;
		angleX.set(0);
		angleY.set(0);
		angleWalk_r_X.set(0);
		angleWalk_l_X.set(0);
		angleWalk_l_arm.set(0);
		angleWalk_r_arm.set(0);
		xPos.set(0);
		yPos.set(0);
		zPos.set(-200);
		sxPos.set(1.0);
		syPos.set(1.0);
		szPos.set(1.0);
		rxPos.set(0);
		ryPos.set(0);
		rzPos.set(0);

		// 上から少し下を眺めるように
		zPos.set(-1.0 * Math.cos(Math.toRadians(
				azimuth)) * SUBCAMERA_RADIUS);
		// At azimuth 0 this gives zPos = -5500 and yPos ≈ -670; negative y is up in JavaFX.
		yPos.set(-1.0 * Math.sin(Math.toRadians(
				elevationProperty.getValue())) * SUBCAMERA_RADIUS);
		ryPos.set(-1.0 * azimuth);	// Y軸まわりにヨー回転方向を設定

		// Boadの上面をダンスの移動範囲とする
		double bord_left = boadGroup.getLayoutBounds().getMinX();
		// The board's bounds are read once at setup. The board group has no transforms, so these
		// match the coordinate space of the figure's bounds-in-parent checked every frame.
		double bord_right = boadGroup.getLayoutBounds().getMaxX();
		double bord_front = boadGroup.getLayoutBounds().getMinZ();
		double bord_back = boadGroup.getLayoutBounds().getMaxZ();

		//　Dukeの向きを設定
		turnAngleY.set(Math.toDegrees(Math.atan(d_vz / d_vx)));

		// ダンスキャラクタのアニメーション設定
		walkMotion();

		// カメラ周回とDuke移動のアニメーション 始動
		walkTimer_g = new AnimationTimer() {

			// Runs on the FX thread once per pulse, with now in nanoseconds.
			@Override
			public void handle(long now) {
				update(now);
			}

			// カメラとダンサーの移動を更新
			private void update(long now) {
				// ----------------------------------------------
				// Y axis
				// ----------------------------------------------
				// check whether we need to initialize previous value
				if (previousHandledTime == 0) {
					// The first frame only records the time, so no large first time step is
					// applied.
					previousHandledTime = now; // update
					return;
				}

				// calculate time
				long difTime = now - previousHandledTime;

				// Converts nanoseconds to seconds: a 16.7 ms frame at 15°/s adds about 0.25°.
				azimuth += (azimuthRateProperty.get() * difTime) / 1_000_000_000.0;

				previousHandledTime = now; // update

				// The camera moves on a circle: at azimuth 90 it sits at (5500, y, 0), and the yaw
				// of -90 keeps it facing the centre.
				xPos.set(Math.sin(Math.toRadians(
						azimuth)) * SUBCAMERA_RADIUS);

				zPos.set(-1.0 * Math.cos(Math.toRadians(azimuth)) *
						SUBCAMERA_RADIUS);

				// カメラの仰角を設定
				yPos.set(-1.0 * Math.sin(Math.toRadians(
						elevationProperty.getValue())) * SUBCAMERA_RADIUS);
				ryPos.set(-1.0 * azimuth);	// Y軸まわりにヨー回転方向を設定

				// ダンスキャラの移動: 移動成分を加算
				dukeGroup.setTranslateX(dukeGroup.getTranslateX() + d_vx);
				// A fixed step per frame, not scaled by difTime.
				dukeGroup.setTranslateZ(dukeGroup.getTranslateZ() + d_vz);

				// dukeの移動が境界を超えたかを判定
				if ((dukeGroup.getBoundsInParent().getMinX() < bord_left && d_vx < 0)
						|| (dukeGroup.getBoundsInParent().getMaxX() > bord_right && d_vx > 0)) {
					// Reverses only while moving outward, so a figure still past the edge after
					// one step is not flipped back on the next frame.
					d_vx = -d_vx;
					turn();
				}
				// dukeの移動が境界を超えたかを判定
				if (dukeGroup.getBoundsInParent().getMinZ() < bord_front && d_vz < 0) {
					// The front and back edges are checked separately, so a corner hit can call
					// turn() twice in one frame.
					d_vz = -d_vz;
					turn();
				}
				// dukeの移動が境界を超えたかを判定
				if (dukeGroup.getBoundsInParent().getMaxZ() > bord_back && d_vz > 0) {
					d_vz = -d_vz;
					turn();
				}

			} // update(now)

			// ダンスキャラの向きを移動方向へ変更
			private void turn() {
				// atan only returns -90..90, so it cannot tell opposite directions apart; -180 is
				// added when moving toward +z. Example: (-5, 6) gives atan(-1.2) ≈ -50.2°, plus
				// -180 = -230.2°. The start heading (-5, -6) gives about 50.2°.
				double h = 0;
				if (d_vz > 0) {
					h = -180;
				}
				// Each turn eases the heading over 250 ms; the field keeps only the latest
				// Timeline for stopLine.
				turn_g = new Timeline(new KeyFrame(
						Duration.millis(250),
						new KeyValue[] {
								new KeyValue(turnAngleY,
										h + Math.toDegrees(Math.atan(d_vz / d_vx)),
										Interpolator.EASE_BOTH) }
						));
				turn_g.play();
			}  // turn()
		};
		walkTimer_g.start();

		// ポップアップウインドウの表示
		aboutStage.setScene(scene);
		aboutStage.setTitle("Search 2012 ver.1.0");
		aboutStage.setResizable(false);
		aboutStage.show();
	} // makeWindow()

	// ---------------------------------------
	// サウンドスペクトラムを生成してダンサーを仕掛ける
	private void dance() {
		// Registering this object makes spectrumDataUpdate receive the band magnitudes.
		audioSpectrumListener = this;
		mp_bgm = new MediaPlayer(bgm); // 曲の選択とメディアプレーヤーの生成
		mp_bgm.setAudioSpectrumListener(audioSpectrumListener); // リスナーの設定
		// Spectrum updates every 10 ms across 8 bands, so magnitudes has 8 entries.
		mp_bgm.setAudioSpectrumInterval(0.01); // スペクトラムの反映間隔 を狭く
		mp_bgm.setAudioSpectrumNumBands(8); // スペクトラムの分析帯域数
		mp_bgm.setVolume(0.9); // ボリュームの設定
		mp_bgm.setAutoPlay(true); // 自動再生
		// The music loops until stopLine disposes the player.
		mp_bgm.setCycleCount(MediaPlayer.INDEFINITE); // サイクルの設定
	} // dance()

	/**
	 * サウンドスペクトルに合わせて背景のメッシュを拡大縮小させる。
	 * @param timestamp タイムスタンプ(単位は秒)
	 * @param duration スペクトラムの計算対象となった期間(単位は秒)
	 * @param magnitudes 各帯域の音圧の大きさ(dB)
	 * @param phases 各帯域の位相
	 * @see AudioSpectrumListener
	 */
	@Override
	public void spectrumDataUpdate(double timestamp, double duration,
			float[] magnitudes, float[] phases) {
		// Magnitudes are in dB, clamped at the player's default -60 threshold, so the scale runs
		// from about 1.0006 at -60 dB to about 4.6 at 0 dB. Band i scales backMesh[i] equally on
		// all three axes.
		IntStream.range(0, magnitudes.length)
				.forEach((i) -> {
					// Sets the scale about X, Y and Z axes
					backMesh[i].setScaleX(((magnitudes[i] + 60.01) * 0.06 + 1.0));
					backMesh[i].setScaleY(((magnitudes[i] + 60.01) * 0.06 + 1.0));
					backMesh[i].setScaleZ(((magnitudes[i] + 60.01) * 0.06 + 1.0));
				});
	} // spectrumDataUpdate(double timestamp,double duration,float[] magnitudes,float[] phases)

	// ダンスキャラのアニメーション設定
	private void walkMotion() {
		// Create the animation for WALK
		dukeAnim = new Timeline(
				new KeyFrame(Duration.millis(300),
						new KeyValue[] {
								new KeyValue(angleWalk_r_X, -25),
								new KeyValue(angleWalk_l_X, 25),
								new KeyValue(angleWalk_l_arm, -20),
								new KeyValue(angleWalk_r_arm, 12, Interpolator.EASE_BOTH)
						}),
				new KeyFrame(Duration.millis(600),
						new KeyValue[] {
								new KeyValue(angleWalk_r_X, 0),
								new KeyValue(angleWalk_l_X, 0),
								new KeyValue(angleWalk_l_arm, 0),
								new KeyValue(angleWalk_r_arm, 0, Interpolator.EASE_BOTH)
						}),
				new KeyFrame(Duration.millis(900),
						new KeyValue[] {
								new KeyValue(angleWalk_r_X, 25),
								new KeyValue(angleWalk_l_X, -25),
								new KeyValue(angleWalk_l_arm, 20),
								new KeyValue(angleWalk_r_arm, 12, Interpolator.EASE_BOTH)
						}),
				new KeyFrame(Duration.millis(1200),
						new KeyValue[] {
								new KeyValue(angleWalk_r_X, 0),
								new KeyValue(angleWalk_l_X, 0),
								new KeyValue(angleWalk_l_arm, 0),
								new KeyValue(angleWalk_r_arm, 0, Interpolator.EASE_BOTH)
						}));
		// The loop takes 1.2 s: each leg swings ±25° with the arms opposite, back to 0 between
		// swings. Only the right-arm values ease; the others change linearly.
		dukeAnim.setCycleCount(Timeline.INDEFINITE);
		dukeAnim.play();
	}  // walkMotion()

	/**
	 * Changes the style of the specified node with a binding while
	 * it is hovered over by the mouse.
	 * When mouse hovers, foreground = lime, otherwise hotpink.
	 * 
	 * @param node the node to style
	 * @see #changeForegroundOnMouseUsingEvents(Node)
	 */
	private void changeForegroundOnHoverUsingBinding(Node node) {
		// Re-evaluated whenever hover changes, switching between the lime and hotpink label
		// styles.
		node.styleProperty().bind(
				Bindings.when(node.hoverProperty())
						.then(new SimpleStringProperty(HOVERED_LABEL_STYLE))
						.otherwise(new SimpleStringProperty(STANDARD_LABEL_STYLE))
				);
	} // changeForegroundOnHoverUsingBinding(Node node)


	/**
	 * Changes the foreground color of the specified node when it is pressed
	 * and returns the original color when it is released.
	 * When the mouse enters the node, foreground = magenta.
	 * When the mouse exits the node, foreground = deepskyblue.
	 * 
	 * @param node the node to style
	 * @see #changeForegroundOnHoverUsingBinding(Node)
	 */
	public void changeForegroundOnMouseUsingEvents(Node node) {
		// A release always restores the standard style, even while the pointer is still over the
		// node, until it leaves and re-enters.
		node.setStyle(STANDARD_BUTTON_STYLE);
		node.setOnMousePressed(event -> node.setStyle(PRESSED_BUTTON_STYLE));
		node.setOnMouseReleased(event -> node.setStyle(STANDARD_BUTTON_STYLE));
		node.setOnMouseEntered(event -> node.setStyle(HOVERED_BUTTON_STYLE));
		node.setOnMouseExited(event -> node.setStyle(STANDARD_BUTTON_STYLE));
	} // changeForegroundOnMouseUsingEvents(Node node)
	// アクションの終了処理
	private void stopLine() {
		// Reached only through Close, after makeWindow has finished; turn_g stays null if no edge
		// was ever hit.
		if (mp_bgm != null)
			mp_bgm.dispose();
		if (dukeAnim != null)
			dukeAnim.stop();
		if (walkTimer_g != null)
			walkTimer_g.stop();
		if (turn_g != null)
			turn_g.stop();
	}
}
