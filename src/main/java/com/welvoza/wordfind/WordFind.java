/*
 * Runs a timed word-finding round against a socket RPC game server. A join request goes through
 * the blocking stub on the executor, and its answer sets up the board and a ClientGameSession `gs`
 * on the main thread. Guesses from the board are checked against the local dictionary and the
 * session while a half-second timer shows the seconds left. At zero the timer submits the score
 * through the async stub, and dismissing the submit dialog opens the score dialog, which records
 * local stats and closes itself after ten seconds. `gs` must exist before `startTimer` or
 * `sendScore` run, and `onCreate` must build the stubs and executor before any join.
 */
package com.welvoza.wordfind;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.socketrpc.RpcChannels;
import com.googlecode.protobuf.socketrpc.RpcConnectionFactory;
import com.googlecode.protobuf.socketrpc.SocketRpcConnectionFactories;
import com.googlecode.protobuf.socketrpc.SocketRpcController;
import com.welvoza.wordfind.db.StatsDatabaseHelper;
import com.welvoza.wordfind.server.WordFindService;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class WordFind extends Activity {
	public static final String PREFERRED_USERNAME = "prefusername";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each one once and onPrepareDialog
	 * refills it every time it is shown.
	 */
	public static final int USERNAME_DIALOG = 0;
	public static final int SCORE_DIALOG = 1;
	public static final int SUBMIT_SCORE = 2;
	public static final int VIBRATE_DIALOG = 3;
	public static final String VIBRATE_SETTING = "vibrate_setting";
	public static final int USER_STATS = 4;
	public static final int SERVER_STATS = 5;
	public static final String SERVER_HOST = "wordfind.example";
	public static final int SERVER_PORT = 5000;
	OnTouchGridView board = null;
	TextView word = null;
	TextView status = null;
	TextView username = null;
	Button joinButton = null;
	Button rotateButton = null;
	ClientGameSession gs = null;
	/**
	 * Non-null only while a round is counting down; stopTimer sets it to null, and onRestart uses
	 * that to decide whether to resume.
	 */
	Timer timer = null;
	Timer dismissTimer = null;
	final Handler handler = new Handler();
	final Handler dismisshandler = new Handler();
	long milliseconds = 0;
	String givenUserName = null;
	String preferredUserName = null;
	String versionName;
	Integer versionCode;
	String lastScore = null;
	WordFindService.WordFind.BlockingInterface service;
	WordFindService.WordFind asyncService; 
	RpcController controller;
	ScheduledThreadPoolExecutor executor;
	/**
	 * Set by the submit callback and read when the score dialog is prepared; null means no answer
	 * arrived for the current round.
	 */
	WordFindService.SubmitResponse submitResponse;
	SharedPreferences preferences;
	/**
	 * Stays null until the first join; if loading fails it stays null, guesses are then not
	 * checked locally, and the next join tries again.
	 */
	private DbDictionary dictionary = null;
	private StatsDatabaseHelper stats = null;

	@Override
	public void onPrepareDialog(int id, final Dialog dialog) {
		if (id == SCORE_DIALOG) {
			// Collect stats about this round's score.
			if (submitResponse != null && submitResponse.getSubmitWorked()) {
				// Runs on every showing of the score dialog, so each submitted round is recorded
				// once per time this dialog is shown.
				String message = stats.updateStats(gs.getSubmitRequest(), submitResponse);
				if (submitResponse.hasLongestvalidword()) {
					String bestWord = stats.mergeLongestWord(gs.getSubmitRequest().getUsername(), submitResponse.getLongestvalidword());
					// mergeLongestWord returns the user's best word after merging; only when that
					// equals this round's longest word is it announced as new.
					if (bestWord.equals(submitResponse.getLongestvalidword())) {
						message += "\nNew longest word is " + submitResponse.getLongestvalidword() + "!";
					}
				}
				if (submitResponse.hasTodayHighscore()) {
					message += "\nTodays highscore is " + submitResponse.getTodayHighscore().getScore() + " by " + submitResponse.getTodayHighscore().getHolder(); 
				}
				if (submitResponse.hasBannerMessage()) {
					message += "\n" + submitResponse.getBannerMessage();
				}
				String lastTenMessage = stats.addScoreToLastTen(gs.getSubmitRequest(), submitResponse);
				// The shown text is the formatted score list, a blank line, then the stats
				// message, with the last-ten message appended only when one is returned.
				lastScore = Formatter.makeScoreMessage(submitResponse.getScoresList()) + "\n\n" + message;
				if (lastTenMessage != null) {
					lastScore += "\n" + lastTenMessage;
				}
			} else {
				lastScore = "Submit failed";
			}
			TextView tv = (TextView)dialog.findViewById(R.id.dialog_scores);
			tv.setText(lastScore);
			
			final TextView countdown = (TextView)dialog.findViewById(R.id.dialog_countdown);
			startDismissTimer(countdown, dialog);
		}
		
		if (id == USER_STATS) {
			final TextView userStats = (TextView) dialog.findViewById(R.id.userstats);
			String userStatsString = stats.getUserStats(preferences.getString(PREFERRED_USERNAME, null));
			userStats.setText(userStatsString);
		}
		
		if(id == SERVER_STATS) {
			final TextView serverStats = (TextView) dialog.findViewById(R.id.server_stats_dialog_stats);
			// Rebuilt on each showing; without a stored nickname the request carries the
			// placeholder username instead.
			final WordFindService.GetServerStatsRequest statsRequest = WordFindService.GetServerStatsRequest.newBuilder()
					.setUsername(preferences.getString(PREFERRED_USERNAME, "no preferred username"))
					.setVersionCode(versionCode.toString())
					.setVersionName(versionName)
					.build();
			
			
			// The server is asked on the executor, and its answer is shown on the main thread.
			executor.execute(new Runnable() {
				public void run() {
					String rsp;
					try {
						rsp = ServerStatsHelper.format(service.getServerStats(controller, statsRequest));
					} catch (ServiceException e) {
						Log.d("RPC", e.getMessage(), e);
						rsp = "no server stats";
					}
					final String text = rsp;
					handler.post(new Runnable() {
						public void run() {
							serverStats.setText(text);
						}
					});
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued RPC tasks finish but takes no new ones; their posted results still
		// reach the main thread, which is why joinGame checks isDestroyed.
		executor.shutdown();
		if (dictionary != null) {
			dictionary.close();
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		final Dialog dialog = new Dialog(this);
		switch (id) {
		case USERNAME_DIALOG:
			dialog.setContentView(R.layout.pickusername);
			dialog.setTitle("Pick Nickname");
			final EditText et = (EditText) dialog.findViewById(R.id.dialog_username);
			et.setText(preferences.getString(PREFERRED_USERNAME, ""));
			final Button b = (Button) dialog.findViewById(R.id.dialog_submit);
		     b.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	// Disabled at once so repeated taps cannot start several joins; the dialog
		            	// is only opened while givenUserName is null, which this click sets.
		            	b.setEnabled(false);
		            	// The stored preference is the trimmed text, while setUserName below
		            	// receives the untrimmed text until the server's given name replaces it.
		            	preferredUserName = et.getText().toString().trim();
		            	preferences.edit().putString(PREFERRED_USERNAME, preferredUserName).commit();
		           		setUserName(et.getText().toString());
		            	joinGame();
		            	dialog.dismiss();
		            }});
			break;
		case SCORE_DIALOG:
			dialog.setContentView(R.layout.showscores);
			dialog.setTitle("Scores");
			TextView tv = (TextView)dialog.findViewById(R.id.dialog_scores);
			// onPrepareDialog overwrites this text before every showing, so this only matters for
			// the first build.
			tv.setText(lastScore);
			break;
		case SUBMIT_SCORE:
			dialog.setContentView(R.layout.submitscore);
			TextView sc = (TextView)dialog.findViewById(R.id.submitting_dialog);
			sc.setText("Submitting words...");
			
			// The submit callback dismisses this dialog, and this listener chains to the score
			// dialog, so the scores appear only after an answer arrives.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					showDialog(SCORE_DIALOG);
				}
			});
			break;
		case VIBRATE_DIALOG:
			dialog.setContentView(R.layout.vibrate_setting);
			dialog.setTitle("Vibrate on keypress");
			final CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.vibrate_checkbox);
			
			// Vibration defaults to on when the setting was never saved.
			checkbox.setChecked(preferences.getBoolean(VIBRATE_SETTING, true));
			
			final Button vibrateSubmitButton = (Button) dialog.findViewById(R.id.vibrate_submit);
			
			vibrateSubmitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					preferences.edit().putBoolean(VIBRATE_SETTING, checkbox.isChecked()).commit();
					dialog.dismiss();
				}
			});
			break;
		case USER_STATS:
			dialog.setContentView(R.layout.userstats);
			
			final Button userStatsDismiss = (Button) dialog.findViewById(R.id.user_stats_dismiss);
			final Button showChart = (Button) dialog.findViewById(R.id.launch_chart_button);
			
			userStatsDismiss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			showChart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ChartViewActivity.class);
					startActivity(intent);
				}
			});
			
			break;
		case SERVER_STATS:
			dialog.setContentView(R.layout.serverstats);
			final Button serverStatsDismiss = (Button) dialog.findViewById(R.id.server_stats_dialog_dismiss_button);
			
			serverStatsDismiss.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
		}
		return dialog;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (dismissTimer != null) {
			// Stopping the activity halts both countdowns. Only the round's timer starts again, in
			// onRestart.
			dismissTimer.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// timer is null once a round has ended, so this resumes only a round that was running.
		if (timer != null) {
			startTimer();
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stats = new StatsDatabaseHelper(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // If the package lookup fails, both version fields stay null.
        try {
        	versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        	versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        	
        }

		RpcConnectionFactory connectionFactory = SocketRpcConnectionFactories
				.createRpcConnectionFactory(SERVER_HOST, SERVER_PORT);

		BlockingRpcChannel channel = RpcChannels
				.newBlockingRpcChannel(connectionFactory);
		service = 
		      WordFindService.WordFind.newBlockingStub(channel);
		controller = new SocketRpcController();
		
		// The blocking calls run on this executor too, so none of them holds up the main thread.
		executor = new ScheduledThreadPoolExecutor(2);
		// Set up for async.
		RpcChannel nonBlockingchannel =
	        RpcChannels.newRpcChannel(
	                                  connectionFactory, 
	                                  executor);
		asyncService = 
		      WordFindService.WordFind.newStub(nonBlockingchannel);
		
        setContentView(R.layout.main);
        word = (TextView) findViewById(R.id.word);
        status = (TextView) findViewById(R.id.status);
        username = (TextView) findViewById(R.id.username);
        joinButton = (Button) findViewById(R.id.joinGame);
        rotateButton = (Button) findViewById(R.id.rotateBoard);
        rotateButton.setVisibility(View.INVISIBLE);
        board = (OnTouchGridView)findViewById(R.id.board);
        board.setBackgroundColor(Color.BLUE);
        board.setAw(new AcceptWord() {
			
			@Override
			public void newWord(String s) {
				// A null dictionary skips the local check, so every guess goes straight to the
				// session.
				if (dictionary != null && !dictionary.isWord(s)) {
					word.setText(s + " not a word!");
				} else {
					// addGuess returns false when the word was already guessed this round.
					if (gs.addGuess(s)) {
						word.setText(s);
					} else {
						word.setText("Duplicate Word!");
					}
				}
			}
		});
        
        hideBoard();
        rotateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// rotate board.
				board.rotate();
				
			}
		});
        joinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// givenUserName is still null before the first nickname is chosen, so the first
				// tap asks for one and later taps join directly.
				if (givenUserName == null) {
					showDialog(USERNAME_DIALOG);
				} else {
					joinGame();
				}
			}
		});
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu, menu);
      return(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
    
      switch (item.getItemId()) {
        case R.id.vibrate:
        	showDialog(VIBRATE_DIALOG);
        	break;
        case R.id.mystats:
        	showDialog(USER_STATS);
        	break;
        case R.id.sstats:
        	showDialog(SERVER_STATS);
        	break;
      default:
        // Items this menu does not know fall through to the default Activity handling.
        handled = super.onOptionsItemSelected(item);
      }
    
      return(handled);
    }

    private void joinGame() {
    	joinButton.setEnabled(false);
    	joinButton.setVisibility(View.INVISIBLE);
    	
    	loadDictionaryIfNeedTo();

    	updateStatus("joining game...");
    	word.setText("");
    	
    	// The average is only sent when the local stats have one; a null leaves the field unset in
    	// the request.
    	Float average = stats.averageScore(preferredUserName);
    	WordFindService.JoinRequest.Builder joinRequest = WordFindService.JoinRequest.newBuilder().setUsername(preferredUserName);
    	if (average != null) {
    		joinRequest.setUsersAverageScore(average.toString());
    	}
    	final WordFindService.JoinRequest request = joinRequest.build();
    	// The blocking call runs on the executor, and its answer is handled on the main thread.
    	executor.execute(new Runnable() {
    		public void run() {
    			WordFindService.JoinResponse response;
    			try {
    				response = service.joinGame(controller, request);
    			} catch (ServiceException e) {
    				// A failed RPC is turned into a response with joinWorked false, so the
    				// main-thread code handles it like a refused join.
    				response = WordFindService.JoinResponse.newBuilder().setJoinWorked(false).build();
    			}
    			final WordFindService.JoinResponse jr = response;
    			handler.post(new Runnable() {
    				public void run() {
    					// An answer that comes after the activity is gone starts no round.
    					if (isDestroyed()) {
    						return;
    					}
    					if (jr.getJoinWorked()) {
    						rotateButton.setEnabled(true);
    						rotateButton.setVisibility(View.VISIBLE);
    						setUserName(jr.getGivenusername());
    						lastScore = "";
    						updateStatus("join worked");
    						word.setText("drag finger...");
    						board.setUpBoard(jr.getBoard(), true);
    						// The session is created before startTimer, whose ticks read
    						// gs.secondsRemaining.
    						gs = new ClientGameSession(jr, versionName, versionCode);
    						joinButton.setEnabled(false);
    						startTimer();
    					} else {
    						joinButton.setEnabled(true);
    						joinButton.setVisibility(View.VISIBLE);
    						updateStatus("join failed");
    					}
    				}
    			});
    		}
    	});
    }
    
    private void setUserName(String username) {
    	givenUserName = username;
    	this.username.setText(username);    	
    }
    
    private void sendScore() {
    	word.setText("");
    	updateStatus("");
    	// Cleared so that a submit dialog dismissed before this round's answer shows no earlier
    	// round's response.
    	submitResponse = null;
    	// Shown before the RPC starts so that the callback's dismissDialog always finds this
    	// dialog open.
    	showDialog(SUBMIT_SCORE);
    	
		// The request is built by the session from the guesses collected this round; the async
		// channel runs the call on the executor.
		asyncService.submitScore(controller, gs.getSubmitRequest(), new RpcCallback<WordFindService.SubmitResponse>() {

			@Override
			public void run(WordFindService.SubmitResponse sr) {
				submitResponse = sr;
				dismissDialog(SUBMIT_SCORE);
			}
		});
    }

    private void updateStatus(String s) {
    	status.setText(s);
    }
    
    private void hideBoard() {
    	// Replaces the letters with question marks and the flag false, used at startup and when a
    	// round ends so the finished board is no longer readable.
    	board.setUpBoard("????????????????", false);
    }
    
    private void startTimer() {
    	// A cancelled java.util.Timer can never schedule again, so a fresh one is made each time,
    	// and the old one is cancelled so two timers never tick at once.
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    	// A daemon timer thread, so it does not keep the process alive; its ticks only post work
    	// to the main-thread handler.
    	timer = new Timer(true);
         
    	TimerTask task = new TimerTask() {  
    	    public void run() {
    	        // post a runnable to the handler
    	        handler.post(new Runnable() { 
    	            public void run() {
    	            	long secsLeft = gs.secondsRemaining();
    	            	// Ending the round stops the timer first, so timer is null and a later
    	            	// onRestart does not resume a finished round.
    	            	if (secsLeft <= 0) {
    	            		stopTimer();
    	            		word.setText("");
    	            		updateStatus("");
    	            		hideBoard();
    	            		sendScore();
    	            		joinButton.setEnabled(true);
    	            		joinButton.setVisibility(View.VISIBLE);
    	            		rotateButton.setEnabled(false);
    	            		rotateButton.setVisibility(View.INVISIBLE);
    	            	} else {
    	            		updateStatus("" + gs.secondsRemaining() );
    	            	}
    	            }
    	        });
    	    }
    	};
        
    	// Ticks immediately and then every 500 ms, so the displayed seconds update at most half a
    	// second late.
    	timer.schedule(task, 0, 500);
    }
    
    private void stopTimer() {
    	if (timer != null) {
    		timer.cancel();
    		timer = null;
    	}
    }
    
    private void startDismissTimer(final TextView countDown, final Dialog dialog) {
    	// Each showing of the score dialog creates a new timer; the earlier one cancelled itself
    	// when it reached zero.
    	dismissTimer = new Timer(true);

    	TimerTask task = new TimerTask() {
    		// Fixed once when the task is created, so the countdown measures ten seconds from the
    		// start of the dialog, not from each tick.
    		long dismissTime = new Date().getTime() + 10000; // 10 sec. later
    	    public void run() {
    	        // post a runnable to the handler
    	        dismisshandler.post(new Runnable() {
    	            public void run() {
    	            	long dismissLeft = dismissTime - new Date().getTime();
    	            	if (dismissLeft <= 0) {
    	            		dismissTimer.cancel();
    	            		dialog.dismiss();
    	            	} else {
    	            		// Integer division truncates: with 7400 ms left the text reads 7
    	            		// seconds, and below 1000 ms it reads 0 seconds until the next tick
    	            		// dismisses.
    	            		String txt = "Next board open in " + dismissLeft / 1000 + " seconds.";
    	            		countDown.setText(txt);
    	            	}
    	            }
    	        });
    	    }
    	};
    	
    	dismissTimer.schedule(task, 0, 500);
    }
    
    private void loadDictionaryIfNeedTo() {
    	// Loads at most once per activity; a load that threw leaves the field null, so the next
    	// join retries.
    	if (dictionary == null) {
            try {
				dictionary = new DbDictionary(this);
			} catch (IOException e) {
				Log.e("WordFind", "Failed to init the DbDictionary", e);
			}
    	}
    }
}
