package com.obtato.masklogs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// The example application: logs each line of standard input at INFO through log4j2-test.xml.
public class LogStdin
{
	public static void main(String[] args) throws Exception
	{
		Logger logger = LogManager.getLogger(LogStdin.class);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// readLine returns null only at end of input; each line becomes its own INFO event.
		while ((line = reader.readLine()) != null) {
			logger.info(line);
		}
	}
}
