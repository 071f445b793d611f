package prirono.playback;

import java.io.File;

import prirono.ZipFileLoader;
import prirono.LanguageManager;
import prirono.Log;
import prirono.client.Problem;
import prirono.util.StringUtil;

/**
 * knows how to find the proper string for a problem and a language, and
 * formats the string accordingly.
 * 
 * If no translation is found, getProblemText() returns null.
 */
public final class ProblemTranslator {
	/**
	 * returns the text of the first message of the problem that has a
	 * translation, or null if there is none.
	 */
	public String getProblemText(final Problem prob) {
		// Messages are tried in order; the first one with a translation wins.
		final String[] msgs = prob.getMessages();
		for(int i=0; i<msgs.length; i++) {
			final String result = lookupText(prob, msgs[i]);
			if(result != null) return result;
		}
		
		/* if there was no top level message, and no normal flag,
		 * then we just have a broken combination. */
		
		if(prob.hasItem("normal")) {
			/* no text for normal problems */
			return null;
		}

		/* ok, then we got an abnormal problem but no messages at all.
		 * return a general text as a fallback, and log an error */
		
		final String fallbackMsg = "StreamNotAvailable";
		// Reached only for a problem with no translatable message and no "normal" item.
		final String result = lookupText(prob, fallbackMsg);
		if(result == null) {
			Log.log("Translation had no text for the top level message "+fallbackMsg,
					10, "probmres");
			// Also null when the fallback key itself has no translation.
			return null;
		}
		
		/* this is a broken case, a non normal problem without top level message.
		 * we return the StreamNotAvailable text as a fallback.
		 */
		Log.log("Problem did not contain a top level message. Msgs: "+StringUtil.arrayToString(msgs), 5, "probmres");
		return result;
	}
	
	/**
	 * sets the language of the translations.
	 */
	public void load(final String language) {
		loaded = true;
		translations.setLanguage(language);
	}
	
	public boolean isLoaded() {
		return loaded;
	}


	/**
	 * load translations from there.
	 * this should typically be the location of a messages zip file.
	 */
	protected ProblemTranslator(String translationsJarFile, final String language) {
		// With a null language, isLoaded stays false until load is called.
		translationFile = new ZipFileLoader(new File(translationsJarFile));
		translations = new LanguageManager(translationFile);
		if(language != null) load(language);
	}
	

	private boolean loaded = false;
	private ZipFileLoader translationFile;
	private LanguageManager translations;

	/**
	 * return the translation for the given key, formatted
	 * with the error number if it has a slot
	 * for it. 
	 */
	private String lookupText(final Problem prob, final String key) {
		final String rawTemplate = (String)translations.get(key);
		if(rawTemplate == null) return null;
		// Any "%" in the template makes it a format template that receives errno; otherwise it is
		// returned as is.
		final int pos = rawTemplate.lastIndexOf("%");
		if(pos == -1) {
			return rawTemplate;
		}
		else {
			return StringUtil.format(rawTemplate, new String[]{prob.errno+""});
		}
	}
}
