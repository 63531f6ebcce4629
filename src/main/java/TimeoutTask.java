import java.util.TimerTask;

// The canvas's pollTask ends a request that got no answer; the task checkActivation schedules
// opens the activation menu when the account is still not activated.
public class TimeoutTask extends TimerTask {

	private CommunityCanvas canvas;

	public void setCanvas(CommunityCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		if (canvas.pollTask == this) {
			canvas.statusCode = 6;
			canvas.waitingResponse = false;
			canvas.sendingInvite = false;
			canvas.statusTime = System.currentTimeMillis();
		} else if (canvas.activateSuccess && canvas.isShown()) {
			canvas.activateSuccess = false;
			canvas.showActivateMenu();
		}
	}
}
