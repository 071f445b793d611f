/*
 * A statistics accumulator belonging to a MultiPlainEstimator. add collects weighted sums of a
 * value (the age since lastSeen) and a time term, with their squares and cross product. applyTo
 * turns those sums into a base value, a spread and a timing that it stores in the owner. A
 * separate rate ratio rateSum/rateCount feeds estimate. Estimators can be copied, merged toward
 * another one, scaled down by 1024, or saved and restored through a seven-element snapshot.
 */
package prirono;

public final class PlainEstimator
{
    int count;
    int samples;
    double rateSum;
    double rateCount;
    double pendingRate;
    double sumValue, sumTime, sumValueSquared, sumTimeValue, sumTimeSquared;

    final MultiPlainEstimator owner;
    int weight;
    int minimum;
    int lastSeen;
    
    PlainEstimator(MultiPlainEstimator p_owner,
                   int p_count, int p_samples)
    {
        owner= p_owner;
        count= p_count;
        minimum= -1;
	this.samples= p_samples;
    }

    /** Construct a new estimator, possibly initialised from a snapshot. */
    PlainEstimator(MultiPlainEstimator p_owner,
                   int c, double[] data, int p_count)
    {
        this(p_owner, c, p_count);
	if (data==null) return;
	// A snapshot has exactly seven entries: the time weight, five sums and the rate term.
	if (data.length!=7) {
	    Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:140)");
	}
	// Dividing by data[0] undoes the time scaling done in snapshot, so the restored sums are the
	// original sums divided by the original owner's total weight.
	double wScale= 1.0/ data[0];
	sumValue= wScale * data[1];
	sumTime= wScale * data[2];
	sumValueSquared= wScale * data[3];
	sumTimeValue= wScale * data[4];
	sumTimeSquared= wScale * data[5];
	double rateScale= wScale * data[6];
	rateCount= 2.3283064365386963e-06;
	rateSum= rateScale*rateCount;
    }

    PlainEstimator(MultiPlainEstimator p_owner, double[] data)
    {
	this(p_owner, 34*1000, data, 2147483547);
    }

    /** Copy constructor. */
    PlainEstimator(MultiPlainEstimator p_owner, PlainEstimator p_base)
    {
        this(p_owner,
             p_base.count,
             p_base.samples);
        minimum= p_base.minimum;
	lastSeen= p_base.lastSeen;
	weight= p_base.weight;
	rateSum= p_base.rateSum;
	rateCount= p_base.rateCount;
	sumValue= p_base.sumValue;
	sumTime= p_base.sumTime;
	sumValueSquared= p_base.sumValueSquared;
	sumTimeValue= p_base.sumTimeValue;
	sumTimeSquared= p_base.sumTimeSquared;
    }
    

    void merge(PlainEstimator p_basis, double p_weight)
    {
        // The weight must lie in 0..1, and both estimators must share lastSeen and weight.
        if (!(0<=p_weight && p_weight<=1)) {
            Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:171)");
	}
        if (p_basis.lastSeen!=lastSeen) {
            Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:172)");
        }
        if (p_basis.weight!=weight) {
            Assert.check(false, "prirono.balancer.MultiPlainEstimator.java(MultiPlainEstimator.java:173)");
        }
        double scale= p_weight;
        // Each sum moves toward the other's by p_weight: with weight 0.25, 8 moving toward 16
        // becomes 10.
        sumValue+= scale*(p_basis.sumValue-sumValue);
        sumTime+= scale*(p_basis.sumTime-sumTime);
        sumValueSquared+= scale*(p_basis.sumValueSquared-sumValueSquared);
        sumTimeValue+= scale*(p_basis.sumTimeValue-sumTimeValue);
        sumTimeSquared+= scale*(p_basis.sumTimeSquared-sumTimeSquared);
	// Take over the other rate if it is lower
	if (p_basis.rateSum*rateCount<rateSum*p_basis.rateCount) {
	    rateSum= p_basis.rateSum;
	    rateCount= p_basis.rateCount;
	}
    }

    void normalizeRates()
    {
        rateSum/= 1024.0;
        rateCount/= 1024.0;
    }

    void normalizeValues()
    {
        sumValue/= 1024.0;
        sumTime/= 1024.0;
        sumValueSquared/= 1024.0;
        sumTimeValue/= 1024.0;
        sumTimeSquared/= 1024.0;
    }

    void setLastSeen(int p_lastSeen)
    {
	lastSeen= p_lastSeen;
	weight= 0;
	// minimum starts at -1 and is only ever lowered here; weight restarts at 0 for the new
	// lastSeen.
	if (minimum>p_lastSeen) minimum= p_lastSeen;
    }

    int estimate(double samples, double period)
    {
	// While weight is 0, only a tenth of each sample is set aside as pendingRate; it is added in
	// full with the next sample once weight is non-zero.
	if (weight!=0) {
	    rateSum+= samples + pendingRate;
	    rateCount+= period;
	    pendingRate= 0;
	}
	else pendingRate+= samples*0.1;

        // With no rate data, 0x7fffffff-100 = 2147483547 is returned, the same value that caps a
        // computed rate; for example 500/4 gives 125.
        if (rateCount==0) return 0x7fffffff-100;
	return (int) Math.min(2.147483547E9, rateSum/rateCount);
    }

    void add(double scale, int time, int p_sysnow)
    {
	// A lastSeen later than now counts as age 0.
	double sysage= Math.max(0, p_sysnow-lastSeen);
	// weight accumulates time, and the time term is that running weight divided by 4.294967296E9.
	double scaledWeight= (weight+= time)/4.294967296E9;
	double val= scale*sysage;
	double weightTerm= scale*scaledWeight;

        sumValue+= val;
        sumTime+= weightTerm;

        sumValueSquared+= val*sysage;
        sumTimeValue+= val*scaledWeight;
        sumTimeSquared+= weightTerm*scaledWeight;
    }

    /** Store mean, deviation and timing of this estimator in the owner. */
    void applyTo(double rhsIntercept)
    {
        double againstRatio= 1.0/ MultiPlainEstimator.getTotalWeight(owner);

        // The base value is the weighted mean of the value after removing rhsIntercept times the
        // time term, clamped at 0.
        owner.baseValue= Math.max(0, (int) (againstRatio*(sumValue-sumTime*rhsIntercept)));
        double offsAgainstIntercept= sumTime*sumTime*againstRatio;
        double rhsGradient= sumValue*againstRatio;
        double tilt= ((sumTimeSquared-offsAgainstIntercept)*rhsIntercept-2.0*(sumTimeValue-sumTime*rhsGradient))*rhsIntercept
            +(sumValueSquared-sumValue*rhsGradient);
        int peers= owner.sampleCount;
        // With fewer than two samples the step is the base divided by peers+1; a non-positive tilt
        // gives 0; otherwise the peers/(peers-1) factor scales the spread as for a sample
        // variance.
        if (peers<2) {
            owner.stepValue= owner.baseValue/(peers+1);
        }
        else if (tilt<=0.0) {
            owner.stepValue= 0;
        }
        else {
            owner.stepValue= (int) Math.sqrt(tilt*peers*againstRatio/(peers-1));
        }
        owner.offsetValue= lastSeen;
        owner.counter= weight;
        owner.current= this;
    }

    double[] snapshot(double time)
    {
        // Every sum is scaled by time over the owner's total weight, and entry 6 holds time times
        // the owner's scaleNumerator.
        double scale= time/ MultiPlainEstimator.getTotalWeight(owner);
        return new double[]
            {
                time, scale*sumValue, scale*sumTime, scale*sumValueSquared, scale*sumTimeValue, scale*sumTimeSquared,
		time*owner.scaleNumerator
            };
    }
}
