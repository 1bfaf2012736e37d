/*
 * Runs one startup action on a new thread: -1 calls MainActivity.delayInit and 0 calls
 * DownloadData.requestInit. Looper.prepare lets that thread create Handlers.
 */
package _4m.app;

import android.os.Looper;

import belsalor.belsalor.MainActivity;

public class ProcessClick implements Runnable
{
	private int action;

	public static void startTask(int act)
	{
		(new Thread(new ProcessClick(act))).start();
	}

	public void run()
	{
		Looper.prepare();

		switch(action)
		{
            case -1:
                MainActivity.instance.delayInit();
                break;
            case 0:
                DownloadData.requestInit();
                break;
		}
	}

	private ProcessClick(int action)
	{
		this.action=action;
	}
}
