package belsalor.belsalor;

import _4m.app.PlayerForm;

final class Player$3 implements Runnable {
	@Override
	public void run() {
		// Duration is in milliseconds; the form is shown whole seconds.
		PlayerForm.setDuration(Player.myDuration / 1000);
	}
}
