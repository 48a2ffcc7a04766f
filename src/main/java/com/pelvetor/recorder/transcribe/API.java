package com.pelvetor.recorder.transcribe;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvetor.recorder.transcribe.model.AllocateJobRequest;
import com.pelvetor.recorder.transcribe.model.AllocateJobResponse;
import com.pelvetor.recorder.transcribe.model.GetJobRequest;
import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.SubmitJobRequest;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.serializers.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Every call is a multipart POST with the JSON request in a "data" part and an optional "file"
 * part. The result is read from the top-level "data" object of the response.
 */
public class API
{
	private static String sVersion = "/api/v1/";

	static AllocateJobResponse allocateJob(String host, AllocateJobRequest data) throws Exception
	{
		return executeRequest(host,"allocate_job", data, null, AllocateJobResponse.class);
	}

	static JobResponse submitJob(String host, SubmitJobRequest req, InputStream binaryData) throws Exception
	{
		return executeRequest(host,"submit_job", req, binaryData, JobResponse.class);
	}

	public static JobResponse getJob(String host, GetJobRequest req) throws Exception
	{
		return executeRequest(host,"get_job", req, null, JobResponse.class);
	}

	/**
	 * @param op          REST operation, like "allocate_job".
	 * @param req_data    JSON data for request
	 * @param binaryData  File data for the request, can be null.
	 * @param responseClz JSON data in the response_body will be converted into this class.
	 * @return Deserialized response object.
	 * @throws HTTPException          The server returned a status other than 200.
	 * @throws Exception              in case of other failures.
	 */
	private static <IN, OUT> OUT executeRequest(String host,
		String op,
		IN req_data,
		InputStream binaryData,
		Class<OUT> responseClz) throws Exception
	{
		String urlString = host + sVersion + op;
		String requestData = JSON.toJSON(req_data);

		Logger.d("request URL: " + urlString);
		Logger.d("request:\n" + requestData);

		// The same boundary must be set on the builder and in the Content-Type header.
		String boundary = "-------------" + System.currentTimeMillis();

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setBoundary(boundary);
		// RFC6532 mode allows UTF-8 in part headers.
		builder.setMode(HttpMultipartMode.RFC6532);

		builder.addTextBody("data", requestData);
		if (binaryData != null)
		{
			builder.addBinaryBody("file", binaryData);
			Logger.d("request: binary data attached");
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("User-Agent", "Mozilla/5.0");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Chunked streaming sends the body without knowing its length, so the file stream is not
		// buffered whole in memory.
		conn.setChunkedStreamingMode(-1); // use default chunk size

		OutputStream output = conn.getOutputStream();

		builder.build().writeTo(output);

		// Closing the output finishes the request body before the response code is read.
		output.close();

		int res = conn.getResponseCode();
		if (HttpURLConnection.HTTP_OK != res)
		{
			String error_body = getBody(conn.getErrorStream());
			Logger.e("poll failed, code " + res + ", url " + urlString + ", error: " + error_body);
			throw new HTTPException(res, error_body);
		}

		InputStream is = conn.getInputStream();

		String res_body = getBody(is);
		is.close();

		// Expects {"data": {...}}. A missing or non-object "data" throws.
		JsonObject responseData = new JsonParser().parse(res_body)
			.getAsJsonObject()
			.get("data").getAsJsonObject();

		return JSON.fromJson(responseData, responseClz);
	}

	/**
	 * Reads line by line and ends every line with "\n", using the platform charset. A missing stream
	 * or an IOException gives an empty string.
	 */
	private static String getBody(InputStream is)
	{
		if (is == null) return "";
		try
		{
			BufferedReader in = new BufferedReader(
				new InputStreamReader(is));
			String inputLine;
			StringBuilder response = new StringBuilder();

			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine).append("\n");
			}

			return response.toString();
		}
		catch (IOException e)
		{
			return "";
		}
	}

}
