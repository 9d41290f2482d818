/*
 * Runs a network speed measurement in phases: it gets a server list (fetched, or a custom one),
 * opens a WebSocket ping to up to ten servers, picks the fastest, then measures download and, in a
 * full test, upload. Control passes through listener lambdas that the ping, download and upload
 * tasks call back, often on their own threads. Each lambda updates the shared last-progress and
 * last-result fields and starts the next phase. State changes go through setState, which notifies
 * the registered handlers. Single-direction runs report instead through the TestType-tagged
 * handler overloads, and cancel marks the test COMPLETE, which later callbacks check before going
 * on.
 */
package com.garnolix.speedtest;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Keep;

import com.garnolix.androidsdk.http.ServerSetting;
import com.garnolix.speedtest.internal.DownloadTask;
import com.garnolix.speedtest.internal.DownloadTest;
import com.garnolix.speedtest.internal.PingTask;
import com.garnolix.speedtest.internal.SpeedTestTask;
import com.garnolix.speedtest.internal.TransferTask;
import com.garnolix.speedtest.internal.UploadTask;
import com.garnolix.speedtest.internal.UploadTest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that starts, manages, and stops a speed measurement.  First
 * it pings a number of servers. After selecting the one with the lowest ping time,
 * it starts a download speed measurement.  After measuring the download speed, it starts an upload
 * speed measurement.  It then reports its state and measured results through handler functions.
 */
@Keep
public class SpeedTest {

	/**
	 * Shares of the 0..1 progress value per phase; they add up to 0.98, and complete() or
	 * onCompleteUploadTask() sets the final 1.0.
	 */
	private static final float GET_SERVER_LIST_PROGRESS_AMOUNT = 0.01f;
	/**
	 * Caps both how many entries are read from the fetched list and how many ping tasks
	 * startPingTest creates.
	 */
	private static final int NUM_SERVERS_TO_PING = 10;
	private static final float PING_TEST_PROGRESS_AMOUNT = 0.01f;
	private static final float DOWNLOAD_TEST_PROGRESS_AMOUNT = 0.48f;
	private static final float UPLOAD_TEST_PROGRESS_AMOUNT = 0.48f;
	/**
	 * List URL, passed through ServerSetting.url before the request is built.
	 */
	private static final String SERVERS_URL = "https://speedtest.net/api/js/servers";

	/**
	 * Host of the lowest-ping server, set by onPingTestComplete or startUploadTestWithBestServer
	 * and used by both transfer tests.
	 */
	private String mBestServer;
	private JSONObject mDownloadLoggingDetails;
	private JSONObject mUploadLoggingDetails;

	/**
	 * Each timestamp stays -1 until its phase starts or ends; start() resets all four through
	 * resetTestTimes.
	 */
	private long mDownloadStartTime;
	private long mDownloadEndTime;
	private long mUploadStartTime;
	private long mUploadEndTime;

	/**
	 * These hold the same list objects the finished test exposes, assigned by reference, or the
	 * lists passed to startUploadTestWithBestServer.
	 */
	private List<Double> mDownloadRawSegments;
	private List<Double> mDownloadGraphableSegments;
	private List<Double> mUploadRawSegments;
	private List<Double> mUploadGraphableSegments;

	private Context mContext;
	private List<String> mServerList;
	/**
	 * Host to whether its listed URL contains "https:"; every lookup here treats a host missing
	 * from the map as https.
	 */
	private HashMap<String, Boolean> mHttpsStatus;
	private List<String> mCustomServerList;
	/**
	 * Chooses at each progress and complete callback between the full ping-download-upload chain
	 * and the single-direction handlers.
	 */
	private boolean mFullTest;
	/**
	 * Used to store the reference of other event handlers (e.g. callback).  Functions
	 * of this interface are called on normal (non-exceptional) situations.
	 * Handling of the result of a successful speed test is usually done here.
	 */
	private final Set<OnCompleteHandler> mOnCompleteHandlerList;
	/**
	 * Used to store the reference of other event handlers (e.g. callback). Functions of this
	 * interface are called as the state of the test changes.
	 */
	private final Set<OnProgressHandler> mOnProgressHandlerList;
	/**
	 * Hosts ranked after the best server that have a finite ping time, at most three; handed to
	 * DownloadTest and cleared by start().
	 */
	private List<String> mAlternativeServers;
	/**
	 * Ping tasks still running; each completion removes its task, and the set becoming empty
	 * triggers server selection. It is nulled after selection and rebuilt by start().
	 */
	private Set<PingTask> mPingTestList;
	private List<PingTask> mCompletedPingTestList;
	private State mState;
	private float mLastProgress;
	private double mLastPing;
	/**
	 * Volatile because transfer tasks write these from their callback threads while getters may
	 * read them from another.
	 */
	private volatile double mLastDownloadSpeed;
	private volatile double mLastUploadSpeed;
	private JSONArray mServersInfo;
	/**
	 * Cleared by start() when a custom list is used; getServerList sets it back, which limits the
	 * fallback in onPingTestComplete to one fetch.
	 */
	private boolean mServerListFromOokla;
	private DownloadTest mDownloadTest;
	private UploadTest mUploadTest;
	/**
	 * Best ping time divided by 1000; it stays 0.0 until a server is selected or a value is passed
	 * in.
	 */
	private double mPingTime;
	private int mTotalDownloadThreads;


	private final SpeedTestTask.ProgressListener mOnPingTestProgressHandler;

	/**
	 * Called when a ping test is completed. Once all ping tests have completed,
	 * the best server is selected.
	 */
	private final SpeedTestTask.CompleteListener mOnPingTestCompleteHandler;

	private final SpeedTestTask.ProgressListener mOnDownloadProgressHandler;
	private final SpeedTestTask.CompleteListener mOnDownloadCompleteHandler;

	private final SpeedTestTask.ProgressListener mOnUploadProgressHandler;
	private final SpeedTestTask.CompleteListener mOnUploadCompleteHandler;
	/**
	 * Creates a new speed test.
	 */
	public SpeedTest(Context context) {

		mServerList = new ArrayList<>();
		mHttpsStatus = new HashMap<>();
		mCustomServerList = new ArrayList<>();

		// Sets backed by ConcurrentHashMap, so handlers can be added or removed while another
		// thread iterates them without a ConcurrentModificationException.
		mOnCompleteHandlerList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mOnProgressHandlerList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mAlternativeServers = new ArrayList<>();
		mPingTestList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mCompletedPingTestList = new ArrayList<>();

		mState = State.STOPPED;

		mLastProgress = 0.0f;
		// -1 marks results not yet measured; the getters return it as is.
		mLastPing = -1;
		mLastDownloadSpeed = -1;
		mLastUploadSpeed = -1;

		mServerListFromOokla = true;

		mDownloadStartTime = -1;
		mDownloadEndTime = -1;
		mUploadStartTime = -1;
		mUploadEndTime = -1;

		// Ping progress maps percentage onto 0..0.01 (the 0.0f term adds nothing), e.g. 0.6 gives
		// 0.006. Math.max keeps the value from moving back when tasks report lower percentages out
		// of order.
		mOnPingTestProgressHandler = (task, percentage, ping) -> {
			mLastPing = ping;
			mLastProgress = Math.max(mLastProgress, percentage *
					PING_TEST_PROGRESS_AMOUNT + 0.0f *
					(GET_SERVER_LIST_PROGRESS_AMOUNT));

			onProgress();
		};

		mOnPingTestCompleteHandler = (task, result) -> {
            // In a lambda, this is the SpeedTest, the same monitor as the synchronized
            // startPingTest. A completion therefore waits until all tasks are in the set, so an
            // early finisher cannot empty the set and trigger selection too soon.
            synchronized (this) {
                // Set by cancel(); late completions after a cancel are dropped.
                if (mState == State.COMPLETE) {
                    return;
                }

                mPingTestList.remove(task);
                mCompletedPingTestList.add((PingTask) task);
                if (mPingTestList.isEmpty()) {
                    onPingTestComplete();
                }
            }
        };

		mOnDownloadProgressHandler = (task, percentage, speed) -> {

			// Download covers 0.02..0.50; at percentage 0.5 the value is 0.01 + 0.01 + 0.24 =
			// 0.26.
			mLastProgress =
					0.0f +
							GET_SERVER_LIST_PROGRESS_AMOUNT +
							PING_TEST_PROGRESS_AMOUNT +
							percentage * DOWNLOAD_TEST_PROGRESS_AMOUNT;
			mLastDownloadSpeed = speed;

			if (mFullTest) {
				onProgress();
			} else {
				onProgressDownload();
			}

		};


		mOnDownloadCompleteHandler = (task, result) -> {
            // Pins progress at the end of the download share whatever the last percentage was.
            mLastProgress = 0.5f;
            mLastDownloadSpeed = result;

            mDownloadEndTime = System.currentTimeMillis();

            // A full test goes straight on to upload on the thread that delivered this callback;
            // startUploadTest blocks that thread for about fifteen seconds.
            if (mFullTest) {
                startUploadTest();
            } else {
                onCompleteDownload();
            }
        };


		mOnUploadProgressHandler = (task, percentage, speed) -> {

			// Upload covers 0.50..0.98; at percentage 0.25 the value is 0.5 + 0.12 = 0.62.
			mLastProgress =
					0.5f +
							UPLOAD_TEST_PROGRESS_AMOUNT * percentage;
			mLastUploadSpeed = speed;

			if (mFullTest) {
				onProgress();
			} else {
				onProgressUpload();
			}

		};

		mOnUploadCompleteHandler = (task, result) -> {
            mUploadEndTime = System.currentTimeMillis();

            // Both completion paths raise this to 1.0 unless the test is already COMPLETE.
            mLastProgress = 0.98f;
            mLastUploadSpeed = result;


            if (mFullTest) {
                complete();
            } else {
                onCompleteUploadTask();
            }
        };

		mContext = context;
	}

	/**
	 * Builds the same handler lambdas as the first constructor, then keeps the custom server list
	 * by reference and copies the given https flags into a new map. A non-empty custom list makes
	 * start() ping those hosts instead of fetching a list.
	 */
	public SpeedTest(Context context, List<String> customServerList, HashMap<String, Boolean> httpsStatus) {

		mServerList = new ArrayList<>();
		mHttpsStatus = new HashMap<>();
		mCustomServerList = new ArrayList<>();

		mOnCompleteHandlerList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mOnProgressHandlerList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mAlternativeServers = new ArrayList<>();
		mPingTestList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		mCompletedPingTestList = new ArrayList<>();

		mState = State.STOPPED;

		mLastProgress = 0.0f;
		mLastPing = -1;
		mLastDownloadSpeed = -1;
		mLastUploadSpeed = -1;

		mServerListFromOokla = true;

		mDownloadStartTime = -1;
		mDownloadEndTime = -1;
		mUploadStartTime = -1;
		mUploadEndTime = -1;

		mOnPingTestProgressHandler = (task, percentage, ping) -> {

			mLastPing = ping;

			mLastProgress = Math.max(mLastProgress, percentage *
					PING_TEST_PROGRESS_AMOUNT + 0.0f *
					(GET_SERVER_LIST_PROGRESS_AMOUNT));

			onProgress();
		};

		mOnPingTestCompleteHandler = (task, result) -> {

			synchronized (this) {
				if (mState == State.COMPLETE) {
					return;
				}

				mPingTestList.remove(task);
				mCompletedPingTestList.add((PingTask) task);
				if (mPingTestList.isEmpty()) {
				    onPingTestComplete();
				}
			}
		};

		mOnDownloadProgressHandler = (task, percentage, speed) -> {

			mLastProgress =
					0.0f +
							GET_SERVER_LIST_PROGRESS_AMOUNT +
							PING_TEST_PROGRESS_AMOUNT +
							percentage * DOWNLOAD_TEST_PROGRESS_AMOUNT;
			mLastDownloadSpeed = speed;

			if (mFullTest) {
				onProgress();
			} else {
				onProgressDownload();
			}

		};

		mOnDownloadCompleteHandler = (task, result) -> {

			mLastProgress = 0.5f;
			mLastDownloadSpeed = result;

			mDownloadEndTime = System.currentTimeMillis();

			if (mFullTest) {
				startUploadTest();
			} else {
				onCompleteDownload();
			}
		};


		mOnUploadProgressHandler = (task, percentage, speed) -> {

			mLastProgress =
					0.5f +
							UPLOAD_TEST_PROGRESS_AMOUNT * percentage;
			mLastUploadSpeed = speed;

			if (mFullTest) {
				onProgress();
			} else {
				onProgressUpload();
			}

		};

		mOnUploadCompleteHandler = (task, result) -> {

			mUploadEndTime = System.currentTimeMillis();

			mLastProgress = 0.98f;
			mLastUploadSpeed = result;

			if (mFullTest) {
				complete();
			} else {
				onCompleteUploadTask();
			}
		};

		mContext = context;
		mCustomServerList = customServerList;
		mHttpsStatus.putAll(httpsStatus);
	}

	/**
	 * Marks the whole speed measurement as complete.
	 */
    private void complete() {

        // Keeps the complete handlers from firing twice, and keeps a cancelled test from reporting
        // completion.
        if (mState == State.COMPLETE)
            return;

        mLastProgress = 1.0f;


        setState(State.COMPLETE);
    }

	/**
	 * Downloads the server list from Ookla.
	 *
	 */
	private void getServerList() {

		setState(State.GETTING_SERVER_LIST);

		// The request is enqueued, so this method returns at once and the rest of the test
		// continues from OkHttp's callback thread.
		Request request = new Request.Builder().url(ServerSetting.url(SERVERS_URL)).build();

		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A network failure ends the run in ERROR, after which onProgress sends nothing
				// more.
				setState(State.ERROR);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				try {
					ResponseBody body = response.body();
					BufferedSource source = body.source();
					String responseText;
					try {
						// Decode with the charset of the content type, UTF-8 by default.
						MediaType contentType = body.contentType();
						Charset charset;
						if (contentType != null) {
							// Falls back to UTF-8 when the content type names no charset; an
							// unsupported charset name throws IllegalArgumentException, which
							// leaves UTF-8 in place.
							charset = Util.UTF_8;
							try {
								charset = contentType.charset(charset);
							} catch (IllegalArgumentException e) {
							}
						} else {
							charset = Util.UTF_8;
						}
						// A byte-order mark at the start of the body, if present, overrides the
						// chosen charset.
						responseText = source.readString(Util.bomAwareCharset(source, charset));
					} finally {
						// The body source is closed whether or not reading succeeded.
						Util.closeQuietly(source);
					}

					JSONArray serverList = new JSONArray(responseText);

					// Only the first ten entries are used, in the order the service returns them.
					for (int i = 0; i < NUM_SERVERS_TO_PING
							&& i < serverList.length(); ++i) {
						JSONObject curServer = serverList.getJSONObject(i);
						String serverHost = curServer.getString("host");
						String serverUrl = curServer.getString("url");
						// Appends to mServerList; onPingTestComplete replaces it with an empty
						// list before a fallback fetch, so old hosts do not mix in.
						mServerList.add(serverHost);

						mHttpsStatus.put(serverHost, serverUrl.contains("https:"));
					}

					// The list share of progress is reached even though the ping handler's own
					// formula starts again from zero; its Math.max keeps this value.
					mLastProgress = GET_SERVER_LIST_PROGRESS_AMOUNT;
					mServerListFromOokla = true;

					startPingTest();

				} catch (JSONException e) {
					setState(State.ERROR);
				}
			}
		});
	}

	/**
	 * This method is called when the entire speed measurement test is completed
	 * and it calls OnCompleteHandler. <br>
	 */
	private synchronized void onComplete() {
		// Reports ping, download and upload together; only setState(COMPLETE) reaches this, so
		// single-direction runs never call it.
		for (OnCompleteHandler handler : mOnCompleteHandlerList) {
			handler.onComplete(mLastPing, mLastDownloadSpeed, mLastUploadSpeed);
		}
	}

	private synchronized void onCompleteDownload() {

		// Reads the thread count under the download test's own lock, as getTotalUploadThreadNumber
		// does for upload.
		synchronized (mDownloadTest) {
			mTotalDownloadThreads = mDownloadTest.totalThreads;
		}

		JSONObject details = new JSONObject();
		JSONArray taskInfos = new JSONArray();
		JSONArray serverList = new JSONArray();

		// One JSON entry per DownloadTask; other TransferTask kinds are skipped. A field that
		// fails to serialize only logs a stack trace, and the partly filled entry is still added.
		for (TransferTask task : mDownloadTest.tasks) {
			if (task instanceof DownloadTask) {
				DownloadTask downloadTask = (DownloadTask) task;
				JSONObject info = new JSONObject();
				try {
					info.put("url", downloadTask.url.getHost());
					info.put("dateFirstByteRead", downloadTask.firstByteReadTime);
					info.put("dateLastByteRead", downloadTask.lastByteReadTime);
					info.put("totalBytesRead", downloadTask.totalBytesRead);
					info.put("bytesToRead", downloadTask.bytesToRead);
					info.put("endTime", downloadTask.endTime);
					info.put("isIPV6", downloadTask.isIpv6.get());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				taskInfos.put(info);
			}
		}

		// The best server comes first, followed by the alternatives in ranked order.
		serverList.put(mDownloadTest.server);
		for (String server : mDownloadTest.alternativeServers) {
			serverList.put(server);
		}

		try {
			details.put("downloadTaskInfos", taskInfos);
			details.put("serverList", serverList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mDownloadLoggingDetails = details;

		mDownloadRawSegments = mDownloadTest.rawSegments;
		mDownloadGraphableSegments = mDownloadTest.graphableSegments;

		// The download-only overload gets the final speed; the state stays
		// MEASURING_DOWNLOAD_SPEED.
		for (OnCompleteHandler handler : mOnCompleteHandlerList) {
			handler.onComplete(mLastDownloadSpeed, TestType.TYPE_DOWNLOAD);
		}

	}

	private synchronized void onCompleteUpload() {

		JSONObject details = new JSONObject();
		JSONArray taskInfos = new JSONArray();

		// Mirrors onCompleteDownload for upload, with field names for sent bytes and no server
		// list.
		for (TransferTask task : mUploadTest.tasks) {
			if (task instanceof UploadTask) {
				UploadTask uploadTask = (UploadTask) task;
				JSONObject info = new JSONObject();
				try {
					info.put("url", uploadTask.url.getHost());
					info.put("dateFirstByteSend", uploadTask.firstByteSentTime);
					info.put("dateLastByteSend", uploadTask.lastByteSentTime);
					info.put("totalBytesSend", uploadTask.totalBytesSent);
					info.put("bytesToSend", uploadTask.bytesToSend);
					info.put("endTime", uploadTask.endTime);
					info.put("isIPV6", uploadTask.isIpv6.get());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				taskInfos.put(info);
			}
		}

		try {
			details.put("uploadTaskInfos", taskInfos);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mUploadLoggingDetails = details;

		mUploadRawSegments = mUploadTest.rawSegments;
		mUploadGraphableSegments = mUploadTest.graphableSegments;

		for (OnCompleteHandler handler : mOnCompleteHandlerList) {
			handler.onComplete(mLastUploadSpeed, TestType.TYPE_UPLOAD);
		}
	}

    /**
     * Sets mState directly instead of through setState, so the full-test onComplete is not fired;
     * only the upload-tagged handler overload runs, through onCompleteUpload.
     */
    private void onCompleteUploadTask() {

        if (mState == State.COMPLETE)
            return;

        mLastProgress = 1.0f;

        mState = State.COMPLETE;

        onCompleteUpload();
    }

	/**
	 * Selects the best servers from the list of completed ping tests,
	 * and goes on to the download speed test.
	 */
	private void onPingTestComplete() {

		if (mState == State.COMPLETE)
			return;

		// Orders by ping time, lowest first. On a tie the first differing sample decides: both at
		// 20 with samples [20, 25] and [20, 22] puts the second first, since 22 < 25. Fully equal
		// samples give 0.
		Collections.sort(mCompletedPingTestList, (lhs, rhs) -> {
            if (lhs.getPingTime() < rhs.getPingTime()) {
                return -1;
            } else if (rhs.getPingTime() < lhs.getPingTime()) {
                return 1;
            } else {
                double firstRes = lhs.getPingTime();
                double secondRes = rhs.getPingTime();

                List<Double> pingSamples1 = lhs.getSamples();
                List<Double> pingSamples2 = rhs.getSamples();

                int minSize = pingSamples1.size() < pingSamples2.size() ? pingSamples1.size() : pingSamples2.size();

                // On equal ping times, the first differing sample decides.
                for (int i = 0; i < minSize; ++i) {
                    if (!Objects.equals(pingSamples1.get(i), pingSamples2.get(i))) {
                        firstRes = pingSamples1.get(i);
                        secondRes = pingSamples2.get(i);
                        break;
                    }
                }

                if (firstRes < secondRes) {
                    return -1;
                } else if (secondRes < firstRes) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // The head of the sorted list is the chosen server, even if its ping time is
        // Double.MAX_VALUE, unless the fallback below applies.
        PingTask task = mCompletedPingTestList.get(0);

        // A ping time of Double.MAX_VALUE on the best entry means no server gave a time. With a
        // custom list the fetched list is tried once; getServerList sets mServerListFromOokla, so
        // a second failure goes on with that entry.
        if (task.getPingTime() == Double.MAX_VALUE && !mServerListFromOokla) {

            mServerList = new ArrayList<>();

            getServerList();

            return;
        }

        JSONArray serversInfo = new JSONArray();
        JSONObject bestServerInfo = new JSONObject();

        try {
            bestServerInfo.put("host", task.host);
            bestServerInfo.put("pingTime", task.getPingTime());
            bestServerInfo.put("averageTime", task.getAverageTime());

            // Hosts missing from the https map are recorded as https, the same default
            // startUploadTest uses.
            if (mHttpsStatus != null && mHttpsStatus.containsKey(task.host)) {
                bestServerInfo.put("isHttps", mHttpsStatus.get(task.host));
            } else {
                bestServerInfo.put("isHttps", true);
            }

            serversInfo.put(bestServerInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // count includes the best server, so the loop adds at most three alternatives and skips
        // any with no ping time; e.g. with six results where the third failed, hosts 2, 4 and 5
        // are taken.
        int count = 1;
        for (int i = 1; i < mCompletedPingTestList.size(); ++i ) {
            PingTask ping = mCompletedPingTestList.get(i);
            if (ping.getPingTime() != Double.MAX_VALUE) {
                mAlternativeServers.add(ping.host);

                JSONObject serverInfo = new JSONObject();
                try {
                    serverInfo.put("host", ping.host);
                    serverInfo.put("pingTime", ping.getPingTime());
                    serverInfo.put("averageTime", ping.getAverageTime());

                    if (mHttpsStatus != null && mHttpsStatus.containsKey(ping.host)) {
                        serverInfo.put("isHttps", mHttpsStatus.get(ping.host));
                    } else {
                        serverInfo.put("isHttps", true);
                    }

                    serversInfo.put(serverInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                count++;
            }

            if (count == 4) {
                break;
            }
        }

        mServersInfo = serversInfo;

        mLastPing = task.getPingTime();

        mBestServer = task.host;

        mLastProgress = 0.02f;

        if (mCompletedPingTestList == null || mCompletedPingTestList.size() == 0 || mCompletedPingTestList.get(0) == null) {
            mPingTime = - 1.0;
        }

        // Uses the sorted head, e.g. a ping time of 35 gives 0.035.
        mPingTime = mCompletedPingTestList.get(0).getPingTime() / 1000.0;

        // Any tasks still in the set have their socket cancelled before the set is dropped.
        for (PingTask pingTask: mPingTestList) {
            if (pingTask.webSocket != null) {
                pingTask.webSocket.cancel();
            }
            pingTask.setState(3);
        }

        // Both lists are nulled here; start() recreates them and cancel() checks for null.
        mCompletedPingTestList.clear();
        mCompletedPingTestList = null;

        mPingTestList.clear();
        mPingTestList = null;

        // Runs on the thread of the last ping completion, still holding the SpeedTest monitor
        // taken by the ping complete handler.
        startDownloadTest();
	}

	/**
	 * Notifies the progress handlers of the current state and results,
	 * unless the test has already ended.
	 */
	private void onProgress() {
		// Also returns when STOPPED, so a state set directly by start() or cancel() reaches no
		// handler.
		if (mState == State.COMPLETE || mState == State.ERROR
				|| mState == State.STOPPED) {
			return;
		}


		// Iterates under the SpeedTest monitor, the lock the other notify methods take.
		synchronized (this) {
			for (OnProgressHandler handler : mOnProgressHandlerList) {
				handler.onProgress(mState, mLastProgress, mLastPing,
						mLastDownloadSpeed, mLastUploadSpeed);
			}
		}
	}

	/**
	 * Used only when mFullTest is false; reports the download speed tagged TYPE_DOWNLOAD instead
	 * of the full tuple.
	 */
	private synchronized void onProgressDownload() {
		for (OnProgressHandler handler : mOnProgressHandlerList) {
			handler.onProgress(mState, mLastProgress, mLastDownloadSpeed, TestType.TYPE_DOWNLOAD);
		}
	}

	private synchronized void onProgressUpload() {
		for (OnProgressHandler handler : mOnProgressHandlerList) {
			handler.onProgress(mState, mLastProgress, mLastUploadSpeed, TestType.TYPE_UPLOAD);
		}
	}

	/**
	 * Changes the state of the test from the last state to a new one and fires
	 * the progress handlers. Also it sets the test final state and fires the
	 * complete handlers.
	 * @param s The new state of the test (e.g. now being on download).
	 */
	private synchronized void setState(State s) {

		// Setting the same state twice notifies nobody.
		if (s == mState)
			return;

		mState = s;

		// STOPPED gives no progress call and COMPLETE goes to the complete handlers instead, so
		// each change fires at most one kind of handler.
		if (mState != State.STOPPED && mState != State.COMPLETE) {
			onProgress();
		}

		if (mState == State.COMPLETE) {
			onComplete();
		}
	}

	private void resetTestTimes() {
		mDownloadStartTime = -1;
		mDownloadEndTime = -1;
		mUploadStartTime = -1;
		mUploadEndTime = -1;
	}

	/**
	 * Creates a new download test against the best server and starts it.
	 */
	private void startDownloadTest() {
		// Entering this state reports progress before the test object exists.
		setState(State.MEASURING_DOWNLOAD_SPEED);

		// The alternatives collected during selection go with the best server and the https flags.
		mDownloadTest = new DownloadTest(mContext, mBestServer, mAlternativeServers, mHttpsStatus);
		mDownloadTest.progressListeners.add(mOnDownloadProgressHandler);
		mDownloadTest.completeListeners.add(mOnDownloadCompleteHandler);

		mDownloadStartTime = System.currentTimeMillis();

		mDownloadTest.start();
	}

	/**
	 * This method is the beginning of the speed measurement. It
	 * starts a PingTask for each of the first servers of the list.
	 */
	private synchronized void startPingTest() {

		// A cancel between list fetch and this call stops the run here.
		if (mState == State.COMPLETE)
			return;

		setState(State.CHOOSING_SERVER);

		// A custom list longer than ten hosts is also cut to the first ten.
		for (int i = 0; i < NUM_SERVERS_TO_PING && i < mServerList.size(); ++i) {
			String server = mServerList.get(i);
			PingTask pingTest = new PingTask(server);
			pingTest.progressListeners.add(mOnPingTestProgressHandler);
			pingTest.completeListeners.add(mOnPingTestCompleteHandler);
			// The task joins the set before its socket opens, so its completion has an entry to
			// remove.
			mPingTestList.add(pingTest);

			pingTest.setState(2);

			try {
				Request request = new Request.Builder()
						.url("ws://" + pingTest.host + "/ws")
						.build();

				pingTest.webSocket = pingTest.httpClient.newWebSocket(request, pingTest.callback);
			} catch (final Exception e) {
				// A socket that fails to open puts the task in state 3 instead of stopping the
				// loop.
				pingTest.setState(3);
			}
		}
	}

	/**
	 * Creates a new upload test against the best server and runs it on the
	 * calling thread until its time is up.
	 */
	private void startUploadTest() {

		if (mState == State.COMPLETE)
			return;

		setState(State.MEASURING_UPLOAD_SPEED);

		boolean isHttps = true;
		// With no best server or no entry for it, the upload uses https.
		if (mBestServer != null && mHttpsStatus.containsKey(mBestServer)) {
			isHttps = mHttpsStatus.get(mBestServer);
		}

		mUploadTest = new UploadTest(mContext, mBestServer, mLastDownloadSpeed, isHttps);
		mUploadTest.progressListeners.add(mOnUploadProgressHandler);
		mUploadTest.completeListeners.add(mOnUploadCompleteHandler);

		mUploadStartTime = System.currentTimeMillis();

		UploadTest uploadTest = mUploadTest;
		uploadTest.setState(2);
		// The run lasts 15000 ms from now; e.g. starting at t = 0 ends at t = 15000.
		uploadTest.endTime = (uploadTest.startTime = System.currentTimeMillis()) + 15000L;

		// One task is scheduled per configured thread before the timing loop starts.
		for (int i = 0; i < uploadTest.threadCount; ++i) {
			uploadTest.scheduleTask(null);
		}

		// The first speed update comes after 4 seconds, then every 250 ms.
		int updates = 0;
		long endTime;
		// With end = 15000 the speed is updated at about 4000, 4250, 4500 and so on, until now
		// reaches 14500 or the test enters state 3.
		while (true) {
			long now = System.currentTimeMillis();
			endTime = uploadTest.endTime;
			if (now >= endTime - 500L || uploadTest.state == 3) {
				break;
			}
			// An interrupted sleep skips that iteration's updateSpeed and the loop goes on.
			try {
				Thread.sleep(updates == 0 ? 4000L : 250L);
				uploadTest.updateSpeed();
				updates++;
			} catch (InterruptedException e) {
			}
		}

		try {
			if (uploadTest.state != 3) {
				// Waits out the rest of the run plus 500 ms, at least 501 ms; e.g. at t = 14600 it
				// sleeps 400 + 500 = 900 ms. An interrupt here skips the final scheduleTask and
				// setState.
				Thread.sleep(Math.max(1L, endTime - System.currentTimeMillis()) + 500L);
			}
			uploadTest.scheduleTask(null);
			uploadTest.setState(3);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Adds a handler that is called when the test completes.
	 * @param handler the handler that fires at the end of the test.
	 */
	public void addOnCompleteHandler(OnCompleteHandler handler) {
		// Null handlers are ignored; because the sets are sets, adding a handler twice registers
		// it once.
		if (handler == null)
			return;

		mOnCompleteHandlerList.add(handler);
	}

	/**
	 * Adds a handler that is called as the test progresses.
	 * @param handler The handler that fires during the test.
	 */
	public void addOnProgressHandler(OnProgressHandler handler) {
		if (handler == null)
			return;

		mOnProgressHandlerList.add(handler);
	}

	/**
	 * Cancels the test.
	 */
	public void cancel() {

		// Set directly, so no handler is told of the cancel; the COMPLETE checks in the callbacks
		// and phase starters then stop further steps.
		mState = State.COMPLETE;

        // The set is null after server selection, so ping tasks are only touched while selection
        // is still running.
        if (mPingTestList != null) {
			for (PingTask pingTask : mPingTestList) {

				if (pingTask.webSocket != null) {
					pingTask.webSocket.cancel();
				}
				pingTask.setState(3);
			}
		}

        if (mDownloadTest != null) {
            mDownloadTest.cancel();
        }

        if (mUploadTest != null) {
            mUploadTest.cancel();
        }

	}

	/**
	 * @return completed handlers.
	 */
	public Set<OnCompleteHandler> getCompleteHandlerList() {
		// Returns the live set, so changes through it change which handlers are called.
		return mOnCompleteHandlerList;
	}

	public long getDownloadEndTime() {
		return this.mDownloadEndTime;
	}

	public List<Double> getDownloadGraphableSegments() {
		return this.mDownloadGraphableSegments;
	}

	public JSONObject getDownloadLoggingDetails() {
		return mDownloadLoggingDetails;
	}

	public List<Double> getDownloadRawSegments() {
		return this.mDownloadRawSegments;
	}

	/**
	 * @return The last measured download speed.
	 */
	public Double getDownloadSpeed() {
		// -1 until a download speed is reported; during a run it holds the latest progress value,
		// not a final one.
		return mLastDownloadSpeed;
	}

	public long getDownloadStartTime() {
		return this.mDownloadStartTime;
	}

    public HashMap<String, Boolean> getHttpsStatus() {
	    return mHttpsStatus;
    }

	/**
	 * 0.0 until a server is chosen, since the field has no initializer.
	 */
	public Double getPingTime() {
		return mPingTime;
	}

	/**
	 * @return Progress handlers.
	 */
	public Set<OnProgressHandler> getProgressHandlerList() {
		return mOnProgressHandlerList;
	}

	public String getSelectedServer() { return mBestServer; }

	public JSONArray getServersInfo () { return mServersInfo; }

	public int getTotalDownloadThreadNumber() {
		return mTotalDownloadThreads;
	}

	public int getTotalUploadThreadNumber() {
		// -1 until an upload test has been created.
		if (mUploadTest == null) {
			return -1;
		} else {
			synchronized (mUploadTest) {
				return mUploadTest.threadCount;
			}
		}
	}

	public long getUploadEndTime() {
		return this.mUploadEndTime;
	}

	public List<Double> getUploadGraphableSegments() {
		return this.mUploadGraphableSegments;
	}

	public JSONObject getUploadLoggingDetails() {
		return mUploadLoggingDetails;
	}

	public List<Double> getUploadRawSegments() {
		return this.mUploadRawSegments;
	}

	/**
	 * @return The last measured upload speed.
	 */
	public Double getUploadSpeed() {
		return mLastUploadSpeed;
	}

	public long getUploadStartTime() {
		return this.mUploadStartTime;
	}

	public String getVersionName() {
		return "1.0.6";
	}

	public boolean isServerSelectedFromOoklaList() {
		return mServerListFromOokla;
	}

	public void removeOnCompleteHandler(OnCompleteHandler handler) {
		if (handler == null)
			return;

		mOnCompleteHandlerList.remove(handler);
	}

	public void removeOnProgressHandler(OnProgressHandler handler) {
		if (handler == null)
			return;

		mOnProgressHandlerList.remove(handler);
	}

	/**
	 * Starts the speed test.
	 */
	public void start(boolean fullTest) {

		// Timestamps from an earlier run would otherwise be reported for this one.
		resetTestTimes();

		// A test that completed or was cancelled leaves its state, ping tasks and servers behind.
		mState = State.STOPPED;
		mAlternativeServers.clear();

		// onPingTestComplete nulls both ping lists, so a second run on this instance recreates
		// them.
		if (mPingTestList == null) {
			mPingTestList = Collections.newSetFromMap(new ConcurrentHashMap<>());
		}
		mPingTestList.clear();

		if (mCompletedPingTestList == null) {
			mCompletedPingTestList = new ArrayList<>();
		}
		mCompletedPingTestList.clear();

		mFullTest = fullTest;

		// The custom list is used by reference, and mServerList keeps pointing at it for later
		// runs.
		if (!mCustomServerList.isEmpty()) {
			mServerList = mCustomServerList;
			mServerListFromOokla = false;
		}

		// A list fetched by an earlier run stays in mServerList, so a second start pings those
		// hosts without fetching again.
		if (mServerList.isEmpty()) {
			getServerList();
		} else {
			startPingTest();
		}
	}

	/**
	 * Starts an upload test against an already selected server, taking over
	 * the results of an earlier download test.
	 */
    public void startUploadTestWithBestServer(String bestServer,
                                              boolean serverListFromOokla,
                                              double pingTime,
                                              double downloadSpeed,
                                              int totalDownloadThreads,
                                              JSONObject downloadLoggingDetails,
                                              JSONArray serversInfo,
                                              long downloadStartTime,
                                              long downloadEndTime,
                                              List<Double> downloadRawSegments,
                                              List<Double> downloadGraphableSegments,
                                              HashMap<String, Boolean> httpsStatus) {

        // Forces the single-direction path, so the upload finishes through onCompleteUploadTask
        // and the upload-tagged handlers.
        mFullTest = false;

        mBestServer = bestServer;
        mServerListFromOokla = serverListFromOokla;
        mLastDownloadSpeed = downloadSpeed;
        mTotalDownloadThreads = totalDownloadThreads;
        mPingTime = pingTime;
        mDownloadLoggingDetails = downloadLoggingDetails;
        mServersInfo = serversInfo;

        mDownloadStartTime = downloadStartTime;
        mDownloadEndTime = downloadEndTime;

        mDownloadRawSegments = downloadRawSegments;
        mDownloadGraphableSegments = downloadGraphableSegments;

        // Replaces the map by reference with the one given, instead of copying it as the
        // constructor does.
        mHttpsStatus = httpsStatus;

        // startUploadTest sleeps for about fifteen seconds, so on the main thread it runs on a new
        // thread; on any other thread it blocks the caller. mState is not reset here, so an
        // instance already COMPLETE returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            startUploadTest();
        } else {
            new Thread() {
                @Override
                public void run() {
                    startUploadTest();
                }
            }.start();
        }
    }

	/**
	 * Describes the current state of the test.
	 */
	@Keep
	public enum State {
		/**
		 * Listed in the order the phases run; ERROR is set only when fetching or parsing the
		 * server list fails.
		 */
		STOPPED, GETTING_SERVER_LIST, CHOOSING_SERVER, // ping tests
		MEASURING_DOWNLOAD_SPEED, // actual download speed measuring
		MEASURING_UPLOAD_SPEED, // actual upload speed measuring
		COMPLETE, ERROR,
	}

	@Keep
	public enum TestType {
		/**
		 * Tags the single-direction progress and complete callbacks with the direction they
		 * report.
		 */
		TYPE_DOWNLOAD, TYPE_UPLOAD
	}

}
