/*
 * Keeps, for one balancing target, an accumulated density array and a cached AbstractTimeScaler
 * selection built from it. buildSelection adds the densities of every owner connection whose
 * connection is this context and hands the sum to the owner's timerPolicy. takeSelection returns
 * the cached selection and clears it, and accumulate clears it whenever new data arrives.
 */
package prirono;

public abstract class RetryContext {
	
	final Balancer owner;
	
	AbstractTimeScaler selection;
	
	private double[] data;
	private double k = 1.0;
	
	protected RetryContext(Balancer owner) {
		super();
		this.owner = owner;
	}
	
	public final boolean hasData() {
		if(selection != null) return !selection.isUninitialized();
		if(data != null) return true;
		return false;
	}
	
	public final int getWeight(boolean force) {
		int rank = owner.rank;
		// Forced with no data, the weight is rank/375 in integer division, so a rank of 750 gives
		// 2.
		if(force && !hasData()) return rank/375;
		return buildSelection().offsetFor(rank);
	}
	
	public abstract int getCapacity();
	
	protected boolean accepts(BalancerConnection t) {
		return true;
	}
	
	protected void onTargetAttached(BalancerConnection j) {
	}
	
	protected abstract void onStateChanged(boolean empty);
	
	private AbstractTimeScaler buildSelection() {
		
		if(selection == null) {
			
			double[] metric = data;
			final BalancerConnection[] selected = owner.connections;
			
			for(int i=0; i<selected.length; i++) {
				final BalancerConnection j =  selected[i];
				if(j != null && j.connection == this) {
					
					// The density is requested with the field k. The inner loop's k on the next
					// lines shadows that field and only indexes the array, adding the running sum
					// into the returned array.
					final double[] add = j.balance.density(k);
					
					if(add != null) {
						if(metric != null) {
							for(int k=0; k<add.length; k++) add[k] += metric[k];
						}
						metric = add;
					}
				}
			}
			
			selection = owner.timerPolicy.select(this, metric);
			
		}
		
		return selection;
	}
	
	final AbstractTimeScaler takeSelection() {
		
		AbstractTimeScaler s = buildSelection();
		
		// If the policy built no selection from the metric, a selection is requested with a null
		// metric instead.
		if(s == null) s = owner.timerPolicy.select(this, null);
		
		// the next call builds a new selection
		selection = null;
		
		return s;
	}
	
	final void updateTarget(BalancerConnection j) {
		
		if(j.connection != this) {
			// This should not happen!
			Assert.ensure(false, "prirono.balancer.BalancerTarget.java(BalancerTarget.java:152)");
		}
		
		accumulate(j.balance);
	}
	
	final void accumulate(AbstractTimeScaler b) {
		
		// Uninitialized scalers are ignored. Any other scaler clears the cached selection even
		// when its density is null.
		if(b.isUninitialized()) return;
		
		selection = null;
		
		final double[] diff = b.density(k);
		if(diff == null) return;
		
		if(data != null) {
			for(int i=0; i<diff.length; i++) data[i] += diff[i];
		} else {
			data = diff;
		}
		
		// k grows by 1.2 per accumulated scaler and first reaches 1000 after 38 calls. Dividing
		// data by k and resetting k to 1 keeps the ratio between data and k.
		k *= 1.2;
		if(k >= 1000.0) {
			// normalize to avoid over or underflow
			for(int i=0; i<data.length; i++) data[i] /= k;
			k = 1.0;
		}
		
	}
	
	@Override
	public abstract String toString();
	
}
