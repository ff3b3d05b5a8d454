/*
 * Checks each audio sample by comparing a rectified, smoothed level from the 1100–1300 Hz path
 * against one from the 1500–2300 Hz path, and tries to infer a mode index 0–6 from the spacing
 * between sync hits. filter is called once per sample and returns 255 while the sync level is
 * higher, 0 otherwise. Each gap between hits is matched against seven sample-count windows. Five
 * matches of one window pick that mode, and gaps that match no window raise the counter that
 * syncOK reports.
 */
package com.drasavio.sstv;

public class syncFilter {
private int mode=0;
private int counter=0;
/**
 * Match tally per window; resetarray zeroes the others on each match, so at most one entry is
 * non-zero. Unmatched gaps leave it untouched.
 */
private final int[] modearray=new int[7];
/**
 * Counts unmatched gaps; cleared by setVISOK or a detected mode, set to 500 by setmode.
 */
private int nosynccounter=0;
private int x=0;
private int max=0;
private final ChebFilter highpass1, lowpass1;
private final ChebFilter highpass, lowpass;
private final ChebFilter lp1;
private final ChebFilter lp2;
private final int samplerate;

syncFilter(int mode,int samplerate){
	this.samplerate=samplerate;
	this.mode=mode;
	highpass1= new ChebFilter(1500.0,1,7,samplerate);
	lowpass1= new ChebFilter(2300.0,0,7,samplerate);
	

	highpass=new ChebFilter(1100.0,1,7,samplerate);
	lowpass=new ChebFilter(1300.0,0,7,samplerate);
	
	
	lp1 = new ChebFilter(900.0, 0, 7, samplerate);
	lp2 = new ChebFilter(900.0, 0, 7, samplerate);


	reset();
}

public void reset(){
	setmode(mode);
}

public int getMode(){
	return mode;
}

public void setVISOK(){
	nosynccounter=0;
	
}

public int syncOK(){
	return nosynccounter;
}

/**
 * Every case yields 400, so lp1 and lp2 are retuned to the same value whatever the mode; reset()
 * from the constructor replaces their initial 900.
 */
public void setmode(int mode){
	this.mode=mode;
	double lowfreq;
	switch (mode) {
	case 0:
		lowfreq=400;
		break;
	case 1:
		lowfreq=400;
		break;
	case 2:
		lowfreq=400;
		break;
	default:
		lowfreq=400;
		break;
		
	}
	nosynccounter=500;
	lp1.newValue(lowfreq, 0, 7, samplerate);
	lp2.newValue(lowfreq, 0, 7, samplerate);


}


public int filter(final short xi){
	int res=0;
	if (xi>max) max=xi;
	x++;
	if (x>300){
		max=0;
		x=0;
	}
	// sync band (1100-1300 Hz)
	short y=highpass.calcSingleFilter(xi);
	y=lowpass.calcSingleFilter(y);
	// rectified
	y=(short) ((y<0) ? -y:y);
	y=lp1.calcSingleFilter(y);
	final int synclevel=y;
	
	// reference band (1500-2300 Hz)
	short x2=highpass1.calcSingleFilter(xi);
	x2=lowpass1.calcSingleFilter(x2);
	// rectified

	x2=(short) ((x2<0) ? -x2:x2);
	
	final int referencelevel=lp2.calcSingleFilter(x2);
	

	counter++;
	if (synclevel>referencelevel){
		// A run of consecutive hit samples restarts counter each time, so only the first sample of
		// a run is classified. The gap runs from the end of the previous run, e.g. 3350 quiet
		// samples give counter 3351, window 0.
		if (counter>1){
			// match the distance between syncs against the known mode periods
			if (counter>3319  && counter<3399 ){
				modearray[0]++;
				resetarray(0);

			} else if (counter>2110  && counter<2196){
				modearray[1]++;
				resetarray(1);
			} else
			if (counter>8286  && counter<8386 ){
				modearray[2]++;
				resetarray(2);

			} else if (counter>3500  && counter<3580){
				modearray[3]++;
				resetarray(3);
			}
			else
				if (counter>1740  && counter<1822 ){
					modearray[4]++;
					resetarray(4);

				} else if (counter>1100  && counter<1180 ){
					modearray[5]++;
					resetarray(5);

				} else if (counter>2300  && counter<2380 ){
					modearray[6]++;
					resetarray(6);
				} else {
					nosynccounter++;
					
				}

				// mode stays -1 after each classified hit unless a tally reaches 5, so getMode is
				// -1 most of the time.
				mode=-1;
				for (int i = 0; i < 7; i++) {
					// All tallies are cleared when one reaches 5, so none ever exceeds 5 and the
					// exact test suffices.
					if (modearray[i]==5) {
						mode=i;

						nosynccounter=0;
						for (int j = 0; j < modearray.length; j++) {
							modearray[j]=0;
						}
					}
				}

		}
		counter=0;
		res=255;
	} 

return res;
}

private void resetarray(final int nr){
	for (int i = 0; i < 7; i++) {
		if (i!=nr) modearray[i]=0;
	}
	
}

}
