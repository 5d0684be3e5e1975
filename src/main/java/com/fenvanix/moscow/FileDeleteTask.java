package com.fenvanix.moscow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file, and what is left of its download, in the background. The callback gets, on the
 * main thread, whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		new File(paths[0] + ".part").delete();
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
