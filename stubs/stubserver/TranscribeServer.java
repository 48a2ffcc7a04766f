// Stand-in for the transcription service that transcribe/API.java and SubmitFlow.java talk to
// (POST /api/v1/allocate_job, submit_job, get_job; GET / as the connectivity probe): a local HTTP
// server that decodes uploads with Debian's ffmpeg and recognises speech with pocketsphinx.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves a local HTTP transcription API: handle answers GET / as a probe and routes POST
 * /api/v1/<operation> bodies, split from multipart form data by hand, to allocate, submit or
 * describe, wrapping each JSON reply in a "data" member. Jobs are shared through a concurrent map
 * keyed by uid, so submit_job and get_job only work after allocate_job has returned that uid.
 * VoicePrint uploads are hashed at once. Other uploads are converted to 16 kHz mono WAV with
 * ffmpeg and queued for pocketsphinx on a single recognizer thread, which turns timed segments
 * into comma-separated transcript lines.
 */
public class TranscribeServer extends LoopbackServer
{
	private static final String MODEL = "/usr/share/pocketsphinx/model/en-us/";
	/**
	 * Takes the boundary from Content-Type, quoted or not, and stops at a quote or semicolon.
	 */
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	/**
	 * The start-or-separator guard keeps filename="x" from matching as a part name.
	 */
	private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	/**
	 * Matches a timed pocketsphinx line of word, start seconds, end seconds and confidence, such
	 * as "hello 0.510 0.920 0.873".
	 */
	private static final Pattern SEGMENT = Pattern.compile("^(\\S+) (\\d+\\.\\d+) (\\d+\\.\\d+) (\\S+)$");
	private static final String FREE_MINUTE = "A subscription is required for recordings over 60 s";

	/**
	 * One thread, so recognitions run one at a time in submission order.
	 */
	private final ExecutorService mRecognizer = Executors.newSingleThreadExecutor();
	private final Map<String, Job> mJobs = new ConcurrentHashMap<>();
	private final Gson mGson = new Gson();

	private static class Job
	{
		String uid, type, voiceprint, submittedVoiceprint, error;
		/**
		 * Volatile because the recognizer thread writes it while handler threads read it.
		 */
		volatile String status = "Allocated";
		/**
		 * Epoch milliseconds; describe treats 0 in eta and started as not yet set.
		 */
		long duration, created, started, finished, eta;
		/** A Recognition job allocated without a subscription: only the first minute is free. */
		boolean free;
		/**
		 * Null until recognition completes; cleared again when the job is resubmitted.
		 */
		List<String> transcript;
	}

	/** A job request that the server refuses with the given HTTP status and text. */
	private static class Refusal extends Exception
	{
		final int code;

		Refusal(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private TranscribeServer(int port) throws IOException
	{
		super("transcribe-server", port);
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static TranscribeServer start(int port) throws IOException
	{
		return new TranscribeServer(port);
	}

	/**
	 * Also interrupts any running recognition and drops queued ones.
	 */
	@Override
	public void stop()
	{
		super.stop();
		mRecognizer.shutdownNow();
	}

	/** Arguments: port (0 = free), then any valid subscription tokens. */
	public static void main(String[] args) throws IOException
	{
		// args[0] is the port and the remaining arguments are accepted tokens.
		start(port(args)).serve(args);
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod()) && "/".equals(path))
			{
				send(ex, 200, "text/plain", "transcription server");
				return;
			}
			if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/api/v1/"))
				throw new Refusal(404, "Not found: " + path);
			Map<String, byte[]> parts = parts(ex);
			if (parts.get("data") == null)
				throw new Refusal(400, "Missing part 'data'");
			// Each byte of the data part becomes one char before JSON parsing.
			JsonObject req = new JsonParser().parse(new String(parts.get("data"), StandardCharsets.ISO_8859_1)).getAsJsonObject();
			JsonObject res;
			switch (path.substring("/api/v1/".length()))
			{
				case "allocate_job": res = allocate(req); break;
				// job(req) is evaluated first, so an unknown uid gives 404 even when the file is
				// missing.
				case "submit_job": res = submit(job(req), req, parts.get("file")); break;
				case "get_job": res = describe(job(req)); break;
				default: throw new Refusal(404, "Unknown operation: " + path);
			}
			JsonObject body = new JsonObject();
			body.add("data", res);
			send(ex, 200, "application/json", mGson.toJson(body));
		}
		catch (Refusal r)
		{
			send(ex, r.code, "text/plain", r.getMessage());
		}
		catch (RuntimeException e)
		{
			// Covers malformed JSON and missing or mistyped members, which surface as runtime
			// exceptions.
			send(ex, 400, "text/plain", "Bad request: " + e);
		}
		catch (Exception e)
		{
			// Checked failures, such as I/O errors while writing or converting the upload, become
			// 500.
			send(ex, 500, "text/plain", "Server error: " + e);
		}
	}

	private JsonObject allocate(JsonObject req) throws Refusal
	{
		Job job = new Job();
		job.type = req.has("type") ? req.get("type").getAsString() : "Recognition";
		job.duration = req.has("recordDuration") ? req.get("recordDuration").getAsLong() : 0;
		JsonObject token = req.has("subscriptionToken") ? req.getAsJsonObject("subscriptionToken") : null;
		// A token object must carry a "token" member from the accepted set; an absent token object
		// is allowed.
		if (token != null && !(token.has("token") && mValidTokens.contains(token.get("token").getAsString())))
			throw new Refusal(401, "Invalid subscription");
		// Only tokenless Recognition jobs are limited; a tokenless job of another type has no
		// limit.
		job.free = token == null && "Recognition".equals(job.type);
		// Uses the client-declared duration: 60 passes and 61 is refused.
		if (job.free && job.duration > 60)
			throw new Refusal(401, FREE_MINUTE);
		job.uid = UUID.randomUUID().toString();
		job.created = System.currentTimeMillis();
		mJobs.put(job.uid, job);
		JsonObject res = new JsonObject();
		res.addProperty("daemonUrl", baseUrl());
		res.addProperty("uid", job.uid);
		res.addProperty("createdDate", job.created);
		// 24 hours after creation, 86,400,000 ms.
		res.addProperty("expirationDate", job.created + 24 * 3600 * 1000L);
		return res;
	}

	private JsonObject submit(Job job, JsonObject req, byte[] file) throws Exception
	{
		if (file == null || file.length == 0)
			throw new Refusal(400, "Empty file");
		// Named by uid, so a second submit for the same job overwrites the earlier upload.
		File in = new File(mDir, job.uid + ".in");
		Files.write(in.toPath(), file);
		long now = System.currentTimeMillis();
		// Allows 5 s plus a tenth of the declared duration in seconds: 30 gives now + 8000 ms.
		job.eta = now + 5000 + job.duration * 100;
		job.error = null;
		if ("VoicePrint".equals(job.type))
		{
			StringBuilder hex = new StringBuilder();
			// The voiceprint is the 40-character hex SHA-1 of the uploaded bytes, so identical
			// uploads give identical voiceprints.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(file))
				hex.append(String.format("%02x", b));
			job.voiceprint = hex.toString();
			job.started = job.finished = now;
			job.status = "Completed";
		}
		else
		{
			File wav = new File(mDir, job.uid + ".wav");
			String[] out = new String[1];
			// On failure out[0] holds ffmpeg's merged output, which is trimmed into the refusal
			// text.
			if (run(out, "ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-i", in.getPath(), "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.getPath()) != 0)
				throw new Refusal(400, "UnsupportedFormat: " + out[0].trim());
			// The audio received decides too: 16 kHz 16-bit mono is 32000 bytes a second, and a
			// second more allows for the frame rounding of a 60 s trim.
			if (job.free && wav.length() > 61 * 32000L)
				throw new Refusal(401, FREE_MINUTE);
			job.submittedVoiceprint = req.has("voiceprint") ? req.get("voiceprint").getAsString() : null;
			// Set before queueing so that get_job never reports a previous Completed state for the
			// new upload.
			job.status = "Queued";
			job.transcript = null;
			mRecognizer.execute(() -> recognize(job, wav));
		}
		JsonObject res = new JsonObject();
		res.addProperty("uid", job.uid);
		res.addProperty("status", "Queued");
		res.addProperty("createdDate", job.created);
		res.addProperty("estimatedCompletionDate", job.eta);
		return res;
	}

	private void recognize(Job job, File wav)
	{
		job.started = System.currentTimeMillis();
		job.status = "Processing";
		List<String> lines = new ArrayList<>();
		String[] out = new String[1];
		try
		{
			// With -time yes pocketsphinx prints one timed line per segment after each hypothesis
			// line.
			int rc = run(out, "pocketsphinx_continuous", "-infile", wav.getPath(), "-time", "yes", "-logfn", "/dev/null",
				"-hmm", MODEL + "en-us", "-lm", MODEL + "en-us.lm.bin", "-dict", MODEL + "cmudict-en-us.dict");
			if (rc != 0)
				throw new IOException("pocketsphinx_continuous exit code " + rc);
			for (String line : out[0].split("\n"))
			{
				Matcher m = SEGMENT.matcher(line.trim());
				if (!m.matches())
					continue; // a hypothesis line
				// For example "hello(2) 0.510 0.920 0.873" becomes "510,920,W:0.873:hello", with
				// the alternate-pronunciation suffix removed.
				String token = m.group(1), conf = m.group(4), variant;
				if ("</s>".equals(token))
					variant = "S:" + conf;
				else if ("<sil>".equals(token))
					variant = "N:" + conf;
				else if (token.startsWith("<") || token.startsWith("["))
					continue; // utterance start and fillers
				else
					variant = "W:" + conf + ":" + token.replaceAll("\\(\\d+\\)$", "");
				// Seconds are rounded to milliseconds, giving start,end,variant.
				lines.add(Math.round(Double.parseDouble(m.group(2)) * 1000) + "," + Math.round(Double.parseDouble(m.group(3)) * 1000) + "," + variant);
			}
			// Transcript and finish time are written before the volatile status, so a reader that
			// sees Completed also sees them.
			job.transcript = lines;
			job.finished = System.currentTimeMillis();
			job.status = "Completed";
		}
		catch (Exception e)
		{
			// Kept for describe, which reports it as a CommonError.
			job.error = e.toString();
			job.finished = System.currentTimeMillis();
			job.status = "Failed";
		}
	}

	private JsonObject describe(Job job)
	{
		JsonObject res = new JsonObject();
		res.addProperty("uid", job.uid);
		res.addProperty("status", job.status);
		res.addProperty("createdDate", job.created);
		if (job.eta != 0)
			res.addProperty("estimatedCompletionDate", job.eta);
		if (job.started != 0)
			res.addProperty("startedDate", job.started);
		// finishedDate appears only in the two end states.
		if ("Completed".equals(job.status) || "Failed".equals(job.status))
			res.addProperty("finishedDate", job.finished);
		if ("Completed".equals(job.status) && job.transcript != null)
		{
			res.add("transcript", mGson.toJsonTree(job.transcript));
			if (job.submittedVoiceprint != null)
			{
				// The whole recording is attributed to the owner of the submitted voiceprint.
				JsonArray diarization = new JsonArray();
				// A single entry "0,1" stands for the whole recording.
				diarization.add("0,1");
				res.add("diarization", diarization);
				// Always speaker 1, matching the diarization entry above.
				res.addProperty("matchedSpeakerIdx", 1);
			}
		}
		if (job.voiceprint != null)
			res.addProperty("voiceprint", job.voiceprint);
		if (job.error != null)
		{
			JsonObject error = new JsonObject();
			error.addProperty("type", "CommonError");
			error.addProperty("debugMessage", job.error);
			res.add("error", error);
		}
		return res;
	}

	private Job job(JsonObject req) throws Refusal
	{
		Job job = req.has("uid") ? mJobs.get(req.get("uid").getAsString()) : null;
		// A request without uid also lands here, as "Unknown job: null".
		if (job == null)
			throw new Refusal(404, "Unknown job: " + req.get("uid"));
		return job;
	}

	/** Splits a multipart/form-data body into its parts by name. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException, Refusal
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = BOUNDARY.matcher(type == null ? "" : type);
		if (!m.find())
			throw new Refusal(400, "Expected multipart/form-data with a boundary");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The leading CRLF lets the first delimiter match as "\r\n--boundary", the same as every
		// later one.
		body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		copy(ex.getRequestBody(), body);
		byte[] b = body.toByteArray();
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int pos = indexOf(b, delimiter, 0);
		// Stops at the closing delimiter, whose next byte is '-', or when fewer than two bytes
		// follow the delimiter.
		while (pos >= 0 && pos + delimiter.length + 2 <= b.length && b[pos + delimiter.length] != '-')
		{
			int start = pos + delimiter.length;
			int next = indexOf(b, delimiter, start);
			int headersEnd = indexOf(b, blank, start);
			// Each part needs a blank line ending its headers before the next delimiter.
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				throw new Refusal(400, "Malformed multipart body");
			Matcher name = PART_NAME.matcher(new String(b, start, headersEnd - start, StandardCharsets.ISO_8859_1));
			if (name.find())
				parts.put(name.group(1), Arrays.copyOfRange(b, headersEnd + blank.length, next));
			pos = next;
		}
		return parts;
	}

	/**
	 * Byte-by-byte search; gives -1 when there is no match or when what is longer than the rest of
	 * b.
	 */
	private static int indexOf(byte[] b, byte[] what, int from)
	{
		outer:
		for (int i = from; i <= b.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Runs a command; its stdout and stderr end up in out[0]. Returns the exit code. */
	private static int run(String[] out, String... command) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output is read to its end before waitFor, so the process cannot stall on a full
		// pipe.
		copy(p.getInputStream(), bytes);
		out[0] = bytes.toString("UTF-8");
		return p.waitFor();
	}

	/** Sends an ASCII-only body (other characters as \\uXXXX escapes). */
	private static void send(HttpExchange ex, int code, String type, String text) throws IOException
	{
		StringBuilder ascii = new StringBuilder();
		for (char c : text.toCharArray())
			ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		send(ex, code, type, ascii.toString().getBytes(StandardCharsets.US_ASCII));
	}
}
