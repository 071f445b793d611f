package prirono;

/**
 * Maintain multiple time estimators to compute the transform factor between two clocks. 
 */
public final class MultiPlainEstimator extends AbstractTimeScaler {
  // Configuration variables
  final PlainEstimator[] estimators; // The estimators being maintained
  /**
   * Counts observations added so far. It is separate from the sampleCount parameter of
   * addObservation.
   */
  int sampleCount; // Number of samples currently inserted in the estimation
  private double scale; // Not in sync with probabilities, but linear with them
  final double growthFactor, decayFactor;

  // Computation state
  private double weight, totalWeight;
  int lastTime = 0;
  PlainEstimator current = null; // The estimator we currently believe in
  
  public MultiPlainEstimator(int count, double granularity, double speed, double[] fragment) {
    this.estimators = new PlainEstimator[count];
    this.scale = 1;

    this.growthFactor = granularity;
    this.decayFactor = speed;

    // The first estimator
    PlainEstimator est0 = this.estimators[0] = new PlainEstimator(this, fragment);

    // Weight the estimators reflecting the importance of new samples
    if (fragment!=null) {
      this.totalWeight = 1;
      this.weight =0.4;
      // The initial rate is fragment[6]/fragment[0]. It must truncate to a positive int, or the
      // verify fails.
      double rate = fragment[6]/fragment[0];
      this.scaleNumerator = (int)rate;

      if (this.scaleNumerator<=0) Assert.verify(false, "lambda is "+this.scaleNumerator+" computed as "+fragment[6]+"/"+fragment[0]);

      est0.applyTo(rate);
    } else {
      this.totalWeight = 0;
      this.weight = 1;
    }
  }

  /**
   * Inserts an estimator in the chain of estimators at the first place where
   * the sample count of an estimator exceeds the expected count, splitting that
   * estimator in two.
   * @param when the current time
   */
  private void insertEstimator(int when) {
    int index;
    // Walks the estimators until the first empty slot. The table must therefore hold a null, which
    // the caller guarantees by removing an estimator when the table is full.
    for (index = 0; this.estimators[index]!=null; index++) {
      PlainEstimator already = this.estimators[index];
      
      // 4.294967296E9 is 2^32, which converts the elapsed time and weight into the same
      // fixed-point count used by samples.
      double probableCount = 4.294967296E9 * (when - already.lastSeen) / already.weight;

      // The expected count here has 1% plus one of slack before a split is considered.
      if (already.samples<=1+1.01*probableCount) {
        already.setLastSeen(when);
        continue;
      }

      // Estimate is almost exact, so dont split
      if (already.count>=(probableCount*0.99)-1) {
        already.minimum = Integer.MAX_VALUE;
        return;
      }

      PlainEstimator est = new PlainEstimator(this, already);

      // Scale for this one estimator
      already.samples = est.count = (int)(probableCount + 0.5);
      already.setLastSeen(when);
      est.minimum = Integer.MAX_VALUE;

      // Slide down last table elements to clear space for new one
      System.arraycopy(this.estimators, index+1,
          this.estimators, index + 2,
          this.estimators.length - (index + 2));

      // And register the new estimator
      this.estimators[index+1] = est;

      return;
    }
  }

  
  /**
   * Scans forward in source clock to a new location.
   * @param newTime 
   */
  @Override
  protected final void skipTo(int newTime) {
    for( int i=0; i<this.estimators.length; i++ ) {
      if (this.estimators[i]!=null) {
        this.estimators[i].setLastSeen(newTime);
      }
    }
    this.offsetValue = newTime;
    this.counter = 0;
  }

  /**
   * Removes an estimator, either by merging the estimator with the smallest
   * minimum into its left neighbour or by dropping the last estimator.
   * @param when the current time
   */
  private void removeEstimator(int when) {
    int k;
    int badk = -1;
    int badmin = Integer.MAX_VALUE;
    // Estimator 0 is never merged away. The search starts at index 1.
    for (k=1; k<this.estimators.length && this.estimators[k]!=null; k++) {
      PlainEstimator tmp = this.estimators[k];
      if (tmp.minimum<badmin) {
        badmin = tmp.minimum;
        badk = k;
      }
    }
    // k is now at the first non-valid estimator
    if (k<=2) Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:501)");

    int end = this.estimators[k-1].lastSeen;
    
    // Merges the weakest estimator unless the newest one has gone unseen for much longer.
    // Otherwise the last estimator is dropped.
    if (badk>=0 && when-end<=16*(when-badmin)+60000) {
      int goal = badk;
      PlainEstimator left = this.estimators[goal-1];
      PlainEstimator weak = this.estimators[goal];
      if (left.samples != weak.count) Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:519)");

      // Interpolate in log space
      double logLeftCount = Math.log(left.count);
      double logWeakCount = Math.log(weak.count);
      double logWeakSamples = Math.log(weak.samples);

      // r is the log-space position of the left estimator's count within the weak estimator's
      // range.
      double r = (logWeakSamples-logWeakCount)/(logWeakSamples-logLeftCount); // r scale from 1 to 0 in span

      // Merge the estimates
      left.merge(weak, r);
      left.samples = weak.samples;
      
      // Delete the reference
      System.arraycopy(this.estimators, goal+1,
          this.estimators, goal,
          this.estimators.length-(goal+1));
      this.estimators[this.estimators.length-1] = null;
    }
    // Else drop the last estimator
    else {
      this.estimators[k-1] = null;
      // 2147483547 serves as the open upper bound for the new last estimator.
      this.estimators[k-2].samples = 2147483547;
    }
  }

  /**
   * Feed a number of samples with a known arrival time range into the
   * estimator and compute new probability densities.
   * @param reading the observation time
   * @param sampleCount the number of samples
   * @param deadline the end of the observation interval
   */
  @Override
  protected void addObservation(final int reading, final int sampleCount, final int deadline) {
    // Observations in time order only advance the estimators. Out-of-order ones reshape the table,
    // and the first estimator is never moved back.
    if (reading>=this.lastTime ) { // Time is monotone
      for( int i=0; i<this.estimators.length; i++ ) {
        if (this.estimators[i]!=null) {
          this.estimators[i].setLastSeen(reading);
          this.estimators[i].pendingRate = 0;
        }
      }
      this.lastTime = reading;
    }
    // Time went backwards, but not before the first estimator
    else if (reading>this.estimators[0].lastSeen) {
      // If the table is full, recycle an estimator first
      if (this.estimators[this.estimators.length-1]!=null) {
        removeEstimator(reading);
      }
      insertEstimator(reading);
    }

    int worked = sampleCount;
    // Zero or negative sample counts are treated as one sample, which avoids division by zero
    // below.
    if (sampleCount<=0) {
      worked = 1;
    }

    if (this.sampleCount!=0) {
      rescale();

      // Newer samples weigh more, because the scale grows by growthFactor and the weight shrinks
      // by decayFactor per observation. rescale keeps both in range.
      this.scale *= this.growthFactor;
      this.weight *= this.decayFactor;
    }
    this.sampleCount++;
    this.totalWeight += this.weight;

    double count = this.scale*(deadline-this.lastTime);
    double val   = this.scale*worked/4.294967296E9;

    // And store the best estimator along the way
    PlainEstimator most = null;
    this.scaleNumerator = Integer.MAX_VALUE;

    for( int i=0; i<this.estimators.length; i++ ) {
      PlainEstimator steam = this.estimators[i];
      if (steam!=null) {
        int rate = steam.estimate(count, val);
        steam.add(this.weight, worked, deadline);

        if (rate>this.scaleNumerator) continue;
        most = steam;
        this.scaleNumerator = rate;
      }
    }

    // State that we have an observation interval with no samples
    if (this.scaleNumerator>=2147483547) {
      this.scaleNumerator = (int)Math.min(2147483547.0, 4.294967296E9*(deadline-this.lastTime)/worked);
    }
    // Lower bound on the scale
    if (this.scaleNumerator<34000) {
      this.scaleNumerator = 34000;
    }

    selectEstimator( most );

    // And register the last observation time
    this.lastTime = deadline;
  }

  /**
   * Sets the scale and lets the first fitting estimator take it.
   */
  @Override
  protected final void setScale(int hint) {
    this.scaleNumerator = hint;
    selectEstimator( this.estimators[0] );
  }
  
  // Hands the scale to the first estimator whose range contains it, else to the given one
  private void selectEstimator( PlainEstimator most ) {
    for( int i=0; i<this.estimators.length; i++ ) {
      PlainEstimator can = this.estimators[i];
      // The first estimator whose [count, samples] range contains the scale wins. The fallback
      // must not be null, or setRate throws.
      if (can==null || !(can.count<=this.scaleNumerator && this.scaleNumerator<=can.samples)) {
        continue;
      }
      most = can;
      break;
    }

    most.applyTo( this.scaleNumerator );
  }

  /**
   * @return true if no weight has been collected
   */
  @Override
  protected final boolean isUninitialized() {
    if (MultiPlainEstimator.getTotalWeight(this)==0) {
      return true;
    }
    return false;
  }

  @Override
  protected final boolean needsSamples(int additionalNumber) {
    if (this.sampleCount+additionalNumber<2) {
      return true;
    }
    return false;
  }

  /**
   * @param when 
   * @return the density of the current estimator, or null if there are no samples
   */
  @Override
  protected final double[] density(double when) {
    // current is read only after a sample exists.
    if (this.sampleCount==0) {
      return null;
    } else {
      return this.current.snapshot(when);
    }
  }

  
  // Rescale all data to prevent overflow
  private void rescale () {
    // Both divisions are by 1024 so the doubles stay bounded. The estimators rescale their own
    // data to match.
    if (this.scale>1024) {
      this.scale/=1024;
      for( int i=0; i<this.estimators.length; i++ ) {
        if (this.estimators[i]!=null) {
          this.estimators[i].normalizeRates();
        }
      }
    }
    // prevent the weights from growing too large
    if (getTotalWeight(this)>1024) {
      this.totalWeight /= 1024;
      this.weight      /= 1024;

      for( int i=0; i<this.estimators.length; i++ ) {
        if (this.estimators[i]!=null) {
          this.estimators[i].normalizeValues();
        }
      }
    }
  }
  static double getTotalWeight(MultiPlainEstimator estimator) {
    return estimator.totalWeight;
  }
}
