/*
 * Builds the game screen once and opens the community over it with the game name, 2 and TID, at
 * start and again from either command; only the 爆机 command passes true as the last argument.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// The game's part: a plain game screen behind the community, which opens at start.
public class ExampleGame extends MIDlet implements CommandListener {

	static final String GAME_NAME = "星际探险";
	static final String TID = "101";
	Form gameScreen;
	Command communityCommand = new Command("社区", Command.SCREEN, 0);
	Command burstCommand = new Command("爆机", Command.SCREEN, 1);

	protected void startApp() {
		// startApp runs again after a pause, so the null check keeps the screen and the first
		// opening from being repeated.
		if (gameScreen == null) {
			gameScreen = new Form(GAME_NAME);
			gameScreen.append("游戏画面");
			gameScreen.addCommand(communityCommand);
			gameScreen.addCommand(burstCommand);
			gameScreen.setCommandListener(this);
			CommunityCanvas.open(this, gameScreen, GAME_NAME, 2, TID, false);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		CommunityCanvas.open(this, gameScreen, GAME_NAME, 2, TID,
				command == burstCommand);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
