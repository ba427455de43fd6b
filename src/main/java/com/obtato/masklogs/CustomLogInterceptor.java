/*
 * Masks social security numbers and PINs in Log4j messages, acting as a rewrite policy that Log4j
 * calls for each event. rewrite formats the event's message, passes it to mask, and builds a copy
 * of the event carrying the masked text. mask runs four regex passes in a fixed order, each over
 * the previous pass's output, and maskMatcher picks each match's replacement by the pass's type
 * key.
 */
package com.obtato.masklogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * Log4j creates this policy through the PluginFactory method when a rewritePolicy element named
 * LogInterceptor appears in its configuration.
 */
@Plugin(name = "LogInterceptor", category = "Core", elementType = "rewritePolicy", printObject = true)
public class CustomLogInterceptor implements RewritePolicy
{

	/**
	 * Matches a standalone run of exactly nine digits; group 1 is the whole run.
	 */
	private static final String SSN_REGEX = "\\b(\\d{8}[0-9])\\b";
	private static final Pattern SSN_PATTERN = Pattern.compile(SSN_REGEX);
	private static final String SSN_REPLACEMENT_REGEX = "****";
	private static final String SSNDM_REGEX = "(SSN[^\"&quote;].*?)[:]([a-z 0-9*]+(|$))";
	private static final Pattern SSNDM_PATTERN = Pattern.compile(SSNDM_REGEX);

	private static final String PIN_REGEX = "((pin|PIN)[\\\\\"&quote;].*?)([0-9]{4})";
	private static final Pattern PIN_PATTERN = Pattern.compile(PIN_REGEX);
	private static final String PIN_REPLACEMENT_REGEX = "****";

	private static final String PINDM_REGEX = "(PIN[^\"&quote;].*?)[|R|](([0-9]{4}))";
	private static final Pattern PINDM_PATTERN = Pattern.compile(PINDM_REGEX);

	
	private CustomLogInterceptor() {}

	@PluginFactory
	public static CustomLogInterceptor createPolicy()
	{
	    return new CustomLogInterceptor();
	}

	public LogEvent rewrite(LogEvent event) {
	    String message = event.getMessage().getFormattedMessage();
	    String maskedMessage  = "";
	    try {
	    	maskedMessage = mask(message);
	    } 
	    catch (Exception e)
	    {
	    	System.out.println("Failed While Masking");
	    	// If any pass throws, every digit becomes an asterisk; a null message, which makes
	    	// Pattern.matcher throw, yields an empty message.
	    	maskedMessage = message == null ? "" : message.replaceAll("[0-9]", "*");
	    }
	    // The copy keeps the original event's metadata, but its message becomes a plain
	    // SimpleMessage of the masked text, so the original message's parameters are not carried
	    // over.
	    return new Log4jLogEvent.Builder(event)
	            .setLoggerName(event.getLoggerName())
	            .setMarker(event.getMarker())
	            .setLoggerFqcn(event.getLoggerFqcn())
	            .setLevel(event.getLevel())
	            .setMessage(new SimpleMessage(maskedMessage))
	            .setThrown(event.getThrown())
	            .setContextStack(event.getContextStack())
	            .setThreadName(event.getThreadName())
	            .setSource(event.getSource())
	            .setInstant(event.getInstant())
	            .build();
	}

	private String mask(String message) 
	{
		Matcher matcher = null;
		StringBuffer buffer = new StringBuffer();
		matcher = SSN_PATTERN.matcher(message);
		buffer = maskMatcher(matcher, buffer, SSN_REPLACEMENT_REGEX, "ssn");
		String firstMaskMsg = buffer.toString(); //Need to have a better generic implementation of this
		// The same buffer is reused by every pass, so it must be emptied after its text is taken.
		buffer.setLength(0);
		matcher = SSNDM_PATTERN.matcher(firstMaskMsg); 
		buffer = maskMatcher(matcher, buffer, SSN_REPLACEMENT_REGEX, "ssndm");
		String ssnDmMaskMsg = buffer.toString(); //Need to have a better generic implementation of this
		buffer.setLength(0);
		matcher = PIN_PATTERN.matcher(ssnDmMaskMsg);
		buffer = maskMatcher(matcher, buffer, PIN_REPLACEMENT_REGEX, "pin");
		String secMaskMsg = buffer.toString(); //Need to have a better generic implementation of this
		buffer.setLength(0);
		matcher = PINDM_PATTERN.matcher(secMaskMsg);
		buffer = maskMatcher(matcher, buffer, PIN_REPLACEMENT_REGEX, "pindm");
		return buffer.toString();
	}

	private StringBuffer maskMatcher(Matcher matcher, StringBuffer buffer, String maskStr, String type) 
	{
		// appendReplacement only moves the copy position when called, so a match given no
		// replacement is copied unchanged by the next append or by appendTail.
		while (matcher.find()) {
			String g1 = matcher.group(1);
			if (type.equalsIgnoreCase("ssn"))  
			{
				String ssn = matcher.group(1);
				if (null != ssn && ssn.length() == 9){
					// Keeps the last five digits: 123456789 becomes ****56789.
					String repM = maskStr + ssn.substring(4, 9);
					matcher.appendReplacement(buffer, repM);
				}
				else if (ssn.length() == 4 && !g1.contains("q1:")){
					String repM = maskStr + ssn ;
					matcher.appendReplacement(buffer, repM);
				}
			}
			else if (type.equalsIgnoreCase("ssndm"))  
			{
				//"SSN: 30***4",
				String g2 = matcher.group(2);
				// A value with a space is replaced whole by nine asterisks; a nine-character value
				// keeps its last five characters; any other value stays as it was.
				if (null != g2 && g2.contains(" ")) {
					g2= g1 +":*********";
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(g2));
				}  else if (g2 != null && !g2.contains(" ") && g2.length() == 9) {
					g2= g1 +":****"+g2.substring(4, 9);
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(g2));
				}
			}
			else if (type.equalsIgnoreCase("pin")) {
				// The prefix in group 1 is kept, and the four digits in group 3 become ****.
				String repM = g1 + maskStr;
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(repM));
			}
			else if (type.equalsIgnoreCase("pindm"))  
			{
				//"PIN:1234|R|1234",
				String g3 = matcher.group(3);
				int colonIndex = g1.indexOf(":");
				// Text after the first colon in group 1 is dropped, and both PIN values are
				// written as ****.
				String g1Mod = colonIndex >= 0 ? g1.substring(0, colonIndex) : g1; 
					g3= g1Mod +":****|R|****";
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(g3));
			}

		}
		matcher.appendTail(buffer);
		return buffer;
	}
}
