package _4m.app;

import android.view.View;

public final class LoginForm$3 implements View.OnClickListener {

    @Override
    public final void onClick(View p1) {
        // Task 0 starts only when both name and password are non-null and non-empty.
        if (DownloadData.userPassword != null && DownloadData.userPassword.length() != 0
            && DownloadData.userName != null && DownloadData.userName.length() != 0) {
            ProcessClick.startTask(0);
        }
    }
}
