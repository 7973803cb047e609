/*
 * Turns a server stats response into one sentence naming today's high score and its holder, or "No
 * server stats" when no such score is present.
 */
package com.welvoza.wordfind;

import com.welvoza.wordfind.server.WordFindService;

public class ServerStatsHelper {

	public static String format(WordFindService.GetServerStatsResponse response) {
		StringBuilder serverStatsMessage = new StringBuilder();
        if (response.hasTodayHighScore()) {
            WordFindService.HighScore highscore = response.getTodayHighScore();
            serverStatsMessage.append("Today's high score is ").append(highscore.getScore()); 
            serverStatsMessage.append(" by ").append(highscore.getHolder());
        } else {
            serverStatsMessage.append("No server stats");                    
        }
		return serverStatsMessage.toString();
	}

}
