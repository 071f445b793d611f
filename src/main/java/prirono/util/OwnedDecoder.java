package prirono.util;

/**
  * Decoder that hands each delegate it picks
  * to the owning LineTrackingReader.
  */
public class OwnedDecoder
	extends AutoDetectDecoder
{
	final LineTrackingReader owner;
	
	OwnedDecoder(LineTrackingReader owner, AutoDetectDecoder original)
	{
		super(original);
		
		this.owner=owner;
	}
	
	
	@Override
	protected void onDelegateSet(CharSource delegate)
	{
		// Each delegate chosen replaces the owner's input, so the owner reads through it directly.
		owner.input=delegate;
	}
}
