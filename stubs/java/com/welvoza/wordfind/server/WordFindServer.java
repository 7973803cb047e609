/*
 * A plain stand-in for the game's server, which is not part of this project. It serves the
 * WordFind service of WordFindService.proto on loopback, over the wire of the socket RPC
 * stand-in, one call at a time, and computes every answer from what it is sent: a guess scores
 * one point a letter, and the stand-in keeps each user's latest score and the best one since it
 * started.
 */
package com.welvoza.wordfind.server;

import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class WordFindServer extends WordFindService.WordFind {
	private final String board;
	private final long roundMillis;
	private final Map<String, Integer> latestScores = new LinkedHashMap<String, Integer>();
	private WordFindService.HighScore todayHighScore;
	private ServerSocket serverSocket;

	/**
	 * @param board 16 letters for every round, or null for random ones
	 * @param roundMillis the length of a round
	 */
	public WordFindServer(String board, long roundMillis) {
		this.board = board;
		this.roundMillis = roundMillis;
	}

	/**
	 * Usage: WordFindServer [roundSeconds [board]]; three minutes and random boards by default.
	 */
	public static void main(String[] args) throws IOException {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 180;
		new WordFindServer(args.length > 1 ? args[1] : null, seconds * 1000).start(5000);
	}

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try (Socket socket = serverSocket.accept()) {
						serve(socket);
					} catch (IOException e) {
						// a closed server socket ends the loop; a broken call ends only itself
					}
				}
			}
		}, "WordFindServer");
		thread.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		String serviceName = in.readUTF();
		MethodDescriptor method = getDescriptor().findMethodByName(in.readUTF());
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		if (!serviceName.equals(getDescriptor().getFullName()) || method == null) {
			out.writeBoolean(false);
			out.writeUTF("no such method: " + serviceName);
			return;
		}
		final Message[] response = new Message[1];
		Message request = getRequestPrototype(method).getParserForType().parseFrom(bytes);
		callMethod(method, null, request, new RpcCallback<Message>() {
			public void run(Message m) {
				response[0] = m;
			}
		});
		byte[] reply = response[0].toByteArray();
		out.writeBoolean(true);
		out.writeInt(reply.length);
		out.write(reply);
		out.flush();
	}

	@Override
	public void joinGame(RpcController controller, WordFindService.JoinRequest request,
			RpcCallback<WordFindService.JoinResponse> done) {
		String letters = board;
		if (letters == null) {
			Random random = new Random();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 16; i++) {
				b.append((char) ('A' + random.nextInt(26)));
			}
			letters = b.toString();
		}
		done.run(WordFindService.JoinResponse.newBuilder().setJoinWorked(true)
				.setGivenusername(request.getUsername()).setBoard(letters)
				.setRoundEndTime(roundMillis).build());
	}

	@Override
	public void submitScore(RpcController controller, WordFindService.SubmitRequest request,
			RpcCallback<WordFindService.SubmitResponse> done) {
		int score = 0;
		String longest = "";
		for (String guess : request.getGuessesList()) {
			score += guess.length();
			if (guess.length() > longest.length()) {
				longest = guess;
			}
		}
		latestScores.put(request.getUsername(), score);
		if (todayHighScore == null || score > todayHighScore.getScore()) {
			todayHighScore = WordFindService.HighScore.newBuilder().setScore(score)
					.setHolder(request.getUsername()).build();
		}
		WordFindService.SubmitResponse.Builder response = WordFindService.SubmitResponse.newBuilder()
				.setSubmitWorked(true).setTodayHighscore(todayHighScore);
		for (Map.Entry<String, Integer> entry : latestScores.entrySet()) {
			response.addScores(WordFindService.UserScore.newBuilder().setUsername(entry.getKey())
					.setScore(entry.getValue()));
		}
		if (longest.length() > 0) {
			response.setLongestvalidword(longest);
		}
		done.run(response.build());
	}

	@Override
	public void getServerStats(RpcController controller, WordFindService.GetServerStatsRequest request,
			RpcCallback<WordFindService.GetServerStatsResponse> done) {
		WordFindService.GetServerStatsResponse.Builder response = WordFindService.GetServerStatsResponse.newBuilder();
		if (todayHighScore != null) {
			response.setTodayHighScore(todayHighScore);
		}
		done.run(response.build());
	}
}
