/*
 * Client-side state for one round. It fixes a local end time from the join response and collects
 * distinct guesses. It then packages them with the username, and the app version when both parts
 * are present, into a SubmitRequest.
 */
package com.welvoza.wordfind;

import com.google.common.collect.Sets;
import com.welvoza.wordfind.server.WordFindService;

import java.util.Date;
import java.util.HashSet;

public class ClientGameSession {
	
	private long gameEndTime;
	private String username;
	private HashSet<String> guesses;
	private String versionName;
	private Integer versionCode;
	
	public ClientGameSession(WordFindService.JoinResponse jr, String versionName, Integer versionCode) {
		Date now = new Date();
		// The round end time is used as milliseconds from now, since it is added to the current
		// epoch time.
		this.gameEndTime = now.getTime() + jr.getRoundEndTime();
		this.username = jr.getGivenusername();
		this.guesses = Sets.newHashSet();
		this.versionName = versionName;
		this.versionCode = versionCode;
	}
	
	public long secondsRemaining() {
		Date now = new Date();
		// Truncates, then adds one: 2500 ms left gives 2 + 1 = 3, and 500 ms past the end gives 0
		// + 1 = 1.
		return (this.gameEndTime - now.getTime()) / 1000 + 1;
	}
	
	public boolean addGuess(String guess) {
		if (guesses.contains(guess)) {
			return false;
		} else {
			guesses.add(guess);
			return true;
		}
	}
	
	public WordFindService.SubmitRequest getSubmitRequest() {
		WordFindService.SubmitRequest.Builder builder = WordFindService.SubmitRequest.newBuilder().addAllGuesses(guesses).setUsername(username);
		if (versionName != null && versionCode != null) {
			builder.setVersionCode(versionCode);
			builder.setVersionName(versionName);
		}
		return builder.build();
	} 

}
