/*
 * Asks the session owner's message-language object to load the given language when run.
 */
package prirono.playback;

public class SetProblemMessageLanguageTask implements Runnable
{

	/*PKG*/final PrironoSystem system;
	private final String language;

	SetProblemMessageLanguageTask(final PrironoSystem system, final String language)
	{

		this.system = system;
		this.language = language;
	}

	@Override
	public void run()
	{
		// If that object is null, the language request is dropped silently.
		if (this.system.core.messageLanguage != null) {
			this.system.core.messageLanguage.load(this.language);
		}
	}
}
