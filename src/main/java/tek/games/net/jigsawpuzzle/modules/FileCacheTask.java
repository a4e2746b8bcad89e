/*
 * Copies a batch of files into their target directories in the background, using a Glide
 * RequestManager to download remote URLs into its cache. doInBackground first submits a download
 * for each remote request whose target file is missing. It then walks the requests in order,
 * waiting on each download, copying the cached file to directory/fileName and publishing a running
 * success count. Each file name ends up in LoadResult.succeeded or LoadResult.errors, and
 * cancellation marks the rest with a CancellationException. The listener receives progress and the
 * final result on the UI thread.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.os.AsyncTask;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;

import app.storage.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class FileCacheTask extends AsyncTask<FileCacheTask.FileRequest, FileCacheTask.LoadProgress, FileCacheTask.LoadResult> {
	public static class FileRequest {
		private String url = "";
		private String directory = "";
		private String fileName = "";

		public FileRequest(String url, String directory, String fileName) {
			this.url = url;
			this.directory = directory;
			this.fileName = fileName;
		}

		public String getUrl() {
			return this.url;
		}

		public String getFileName() {
			return this.fileName;
		}

		public String getDirectory() {
			return this.directory;
		}

		/**
		 * The target path joins directory and file name with a single slash, e.g. "cache" and
		 * "a.jpg" give "cache/a.jpg"; no separator is trimmed.
		 */
		public String getPath() {
			return this.directory + "/" + this.fileName;
		}

		public boolean isLocal() {
			return !(getUrl().toLowerCase().indexOf("http://") > -1 || getUrl().toLowerCase().indexOf("https://") > -1);
		}

		public boolean isDownloaded() {
			File file = new File(getPath());
			return file.exists();
		}
	}

	public static class LoadProgress {
		private int count = 0;
		private FileRequest request = null;

		public LoadProgress(int count, FileRequest request) {
			this.count = count;
			this.request = request;
		}

		public FileRequest getRequest() {
			return this.request;
		}

		public int getCount() {
			return this.count;
		}
	}

	public static class LoadResult {
		public List<String> succeeded = new ArrayList<>();
		/**
		 * Keyed by file name, so two requests sharing a file name leave only the later error.
		 */
		public Map<String, Exception> errors = new HashMap<>();
	}

	public interface TaskListener {
		void onComplete(LoadResult result);

		void onProgress(LoadProgress loadProgress);
	}

	private final RequestManager cacheManager;
	private boolean deleteSource = false;
	private int timeoutSeconds = 30;
	private int delayMillis = 0;
	private TaskListener listener;

	public FileCacheTask(RequestManager cacheManager, int timeoutSeconds, int delayMillis, boolean deleteSource, TaskListener listener) {
		this.cacheManager = cacheManager;
		this.timeoutSeconds = timeoutSeconds;
		this.delayMillis = delayMillis;
		this.deleteSource = deleteSource;
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(FileRequest... requests) {
		FutureTarget[] futures = new FutureTarget[requests.length];

		for (int i = 0; i < requests.length; i++) {
			if (isCancelled()) {
				break;
			}

			if (!requests[i].isLocal()) {
				if (!requests[i].isDownloaded()) {
					// Integer.MIN_VALUE for both sizes is Glide's original-size value, so the file
					// is fetched unscaled; every download is started before any is awaited.
					futures[i] = this.cacheManager.downloadOnly().load(requests[i].getUrl()).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
				} else {
					futures[i] = null;
				}
			} else {
				futures[i] = null;
			}
		}

		LoadResult result = new LoadResult();
		for (int i = 0; i < requests.length; i++) {
			if (!isCancelled()) {
				try {
					// With more than one request the pause comes before every item, the first
					// included.
					if (requests.length > 1 && this.delayMillis > 0) {
						Thread.sleep(this.delayMillis);
					}

					if (futures[i] != null) {
						// Checked again because the target may have appeared since the first pass,
						// in which case the finished download is not copied.
						if (!requests[i].isDownloaded()) {
							// wait for the blocking download, up to the timeout
							File file = (File) futures[i].get(this.timeoutSeconds, TimeUnit.SECONDS);
							if (!file.exists()) {
								throw new Exception("Missing cache file");
							}
							AppUtils.createDirectory(requests[i].getDirectory());
							AppUtils.deleteFile(requests[i].getPath());
							AppUtils.copyFile(file, new File(requests[i].getPath()));
							if (this.deleteSource) {
								file.delete();
							}
						}
					}

					// Local and already-present requests reach this point with no work and are
					// counted as succeeded.
					result.succeeded.add(requests[i].getFileName());
					publishProgress(new LoadProgress(result.succeeded.size(), requests[i]));
				} catch (Exception e) {
					result.errors.put(requests[i].getFileName(), e);
				} finally {
					// Releases the Glide target whether the copy succeeded or failed.
					if (futures[i] != null) {
						this.cacheManager.clear(futures[i]);
					}
				}
			} else {
				// On cancellation the current and all later requests are cleared and recorded as
				// errors, so every request still appears in the result.
				for (int j = i; j < requests.length; j++) {
					if (futures[j] != null) {
						this.cacheManager.clear(futures[j]);
					}

					result.errors.put(requests[j].fileName, new CancellationException());
				}
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (this.listener != null) {
			this.listener.onComplete(result);
		}
	}

	@Override
	protected void onProgressUpdate(LoadProgress... values) {
		// Only single-value updates are forwarded, matching the one LoadProgress that
		// doInBackground publishes per call.
		if (this.listener != null && values.length == 1) {
			this.listener.onProgress(values[0]);
		}
	}
}
