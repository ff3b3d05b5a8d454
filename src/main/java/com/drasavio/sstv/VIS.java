/*
 * Recognises a tone-coded header in an audio stream one sample at a time. process() collects 40
 * samples, slides them into a 120-sample window and asks four goerzel detectors which of 1100,
 * 1200, 1300 or 1900 Hz is strongest. A step counter then walks a fixed sequence of tones, each
 * expected a set number of blocks after the last, shifting 1100/1300 Hz tones into visbyte as bits
 * and tracking their parity. When the closing 1200 Hz tone arrives, visbyte is looked up among
 * seven values and that index is returned for this one call; every other call returns -1.
 */
package com.drasavio.sstv;

public class VIS
{ // detects the VIS code; process() returns the index of the recognised mode or -1
	/**
	 * Blocks since the last step change; a step advances only on the block where this equals
	 * nextcounter exactly and the expected tone is strongest.
	 */
	private int counter = 0;
	private int sampleindex = 0;
	/**
	 * Strongest tone of the current block: 1 = 1100 Hz, 2 = 1200 Hz, 3 = 1300 Hz, 4 = 1900 Hz, 0
	 * before any block is classified.
	 */
	private int band = 0;
    private int lastband = 0;
	
    /**
     * With 40-sample hops each window overlaps the previous one by 80 samples; at the 8000 Hz rate
     * goerzel assumes, that is 15 ms per window and 5 ms per block.
     */
    private final int length = 120;
    private final short[] sampleBuffer = new short[40];
    private final short[] windowBuffer = new short[length];
    
    private final goerzel detector1100 =  new goerzel(1100, length);
    private final goerzel detector1200 =  new goerzel(1200, length);
    private final goerzel detector1300 =  new goerzel(1300, length);
    private final goerzel detector1900 =  new goerzel(1900, length);
    
    private int nextcounter = 0;
    /**
     * 0 idle, 1-2 leader tones, 3-9 seven data bits, 10 parity, 11 closing 1200 Hz tone, 12
     * complete.
     */
    private int step = 0;
    private int counter2 = 0;
    /**
     * Each bit enters at bit 6 and earlier bits move down, so after seven bits the first one sits
     * at bit 0; since values stay at or below 0x7F, seven shifts also flush bits left from an
     * aborted attempt.
     */
    private int visbyte = 0;
    private int parity = 0;
    
    private final SDCard sdlog;

	VIS() {
		sdlog = new SDCard("sstv", "log.csv", 1);
	}
	
	public int process(short sample)
	{
		int ret = -1;
		sampleBuffer[sampleindex] = sample;
		
		if (sampleindex == 39)
		{
			sampleindex = 0;
					
			// Moving the newest 80 samples to the front before appending the 40 new ones keeps the
			// window oldest first.
			System.arraycopy(windowBuffer, 40, windowBuffer, 0, 80);
			System.arraycopy(sampleBuffer, 0, windowBuffer, 80, 40);

			// detect the tones
			final int power1100 = detector1100.goerzelcalc(windowBuffer);
			final int power1200 = detector1200.goerzelcalc(windowBuffer);
			final int power1300 = detector1300.goerzelcalc(windowBuffer);
			final int power1900 = detector1900.goerzelcalc(windowBuffer);
			
			// find the strongest one
			if ( (power1100 > power1200) && (power1100 > power1300) && (power1100 > power1900)  ) band = 1;
			else if ( (power1200 > power1100) && (power1200 > power1300) && (power1200 > power1900)  ) band = 2;
			else if ( (power1300 > power1100) && (power1300 > power1200) && (power1300 > power1900)  ) band = 3;
			else if ( (power1900 > power1100) && (power1900 > power1200) && (power1900 > power1300)  ) band = 4;

			// If no tone is strictly stronger than the other three, band keeps its last value.
			// This start test comes before every other branch, so a new start can restart the
			// sequence mid-byte.
			if (lastband == 2 && band == 4) { //change from 1200Hz to 1900Hz starts the sequence
				step = 1;
				counter = 0;
				nextcounter = 34;
				parity = 0;
			} else
				if (step == 1 && band == 4 && counter == nextcounter) {
					step = 2;
					counter = 0;
					nextcounter = 32;
				} else
					if (step == 2 && band == 2 && counter == nextcounter ) {
						step = 3;
						counter = 0;
						nextcounter = 6;
					} else
						if (step == 3 && band == 1 && counter == nextcounter) { //1100Hz = bit 1, 1300Hz = bit 0
							step = 4;
							counter = 0;
							nextcounter = 6;
							visbyte = (visbyte | 0x80) >> 1;
							parity ^= 1;
						} else
							if (step == 3 && band == 3 && counter == nextcounter){
								step = 4;
								counter = 0;
								nextcounter = 6;
								visbyte = visbyte >> 1;
								parity ^= 0;
							} else
								if (step == 4 && band == 1 && counter == nextcounter){
									step = 5;
									counter = 0;
									nextcounter = 6;
									visbyte = (visbyte | 0x80) >> 1;
									parity ^= 1;
								} else
									if (step == 4 && band == 3 && counter == nextcounter){
										step = 5;
										counter = 0;
										nextcounter = 6;
										visbyte = visbyte >> 1;
										parity ^= 0;
									} else
										if (step == 5 && band == 1 && counter == nextcounter){
											step = 6;
											counter = 0;
											nextcounter = 6;
											visbyte = (visbyte | 0x80) >> 1;
											parity ^= 1;
										} else
											if (step == 5 && band == 3 && counter == nextcounter){
												step = 6;
												counter = 0;
												nextcounter = 6;
												visbyte = visbyte >> 1;
												parity ^= 0;
											} else
												if (step == 6 && band == 1 && counter == nextcounter){
													step = 7;
													counter = 0;
													nextcounter = 6;
													visbyte = (visbyte | 0x80) >> 1;
													parity ^= 1;
												} else
													if (step == 6 && band == 3 && counter == nextcounter){
														step = 7;
														counter = 0;
														nextcounter = 6;
														visbyte = visbyte >> 1;
														parity ^= 0;
													} else
														if (step == 7 && band == 1 && counter == nextcounter){
															step = 8;
															counter = 0;
															nextcounter = 6;
															visbyte = (visbyte | 0x80) >> 1;
															parity ^= 1;
														} else
															if (step == 7 && band == 3 && counter == nextcounter){
																step = 8;
																counter = 0;
																nextcounter = 6;
																visbyte = visbyte >> 1;
																parity ^= 0;
															} else
																if (step == 8 && band == 1 && counter == nextcounter){
																	step = 9;
																	counter = 0;
																	nextcounter = 6;
																	visbyte = (visbyte | 0x80) >> 1;
																	parity ^= 1;
																} else
																	if (step == 8 && band == 3 && counter == nextcounter){
																		step = 9;
																		counter = 0;
																		nextcounter = 6;
																		visbyte = visbyte >> 1;
																		parity ^= 0;
																	} else
																		if (step == 9 && band == 1 && counter == nextcounter){
																			step = 10;
																			counter = 0;
																			nextcounter = 6;
																			visbyte = (visbyte | 0x80) >> 1;
																			parity ^= 1;
																		} else
																			if (step == 9 && band == 3 && counter == nextcounter){
																				step = 10;
																				counter = 0;
																				nextcounter = 6;
																				visbyte = visbyte >> 1;
																				parity ^= 0;
																			} else
																				if (step == 10 && band == 1 && counter == nextcounter){ //parity bit
																					step = 11;
																					counter = 0;
																					nextcounter = 6;
																					if (parity == 0) { //parity mismatch, discard the byte
																						visbyte = 0;
																					}
																				} else
																					if (step == 10 && band == 3 && counter == nextcounter){
																						step = 11;
																						counter = 0;
																						nextcounter = 6;
																						if (parity == 1) { //parity mismatch, discard the byte
																							visbyte = 0;
																						}
																					} else
																						if (step == 11 && band == 2 && counter == nextcounter){
																							step = 12;
																							counter = 0;
																						}
			lastband = band;

			counter++;
			counter2++;

			// visbyte and parity are cleared here, after a complete code; a new start clears parity
			// too.
			if (step == 12) {
				step = 0;

				// Any byte other than these seven completes the sequence and still returns -1.
				if (visbyte == 0x3C) {
					ret = 0;

				} else if (visbyte == 0x38) {
					ret = 1;
				} else if (visbyte == 0x4C) {
					ret = 2;
				} else if (visbyte == 0x2C) {
					ret = 3;
				} else if (visbyte == 0x28) {
					ret = 4;
				} else if (visbyte == 0x08) {
					ret = 5;
				} else if (visbyte == 0x0C) {
					ret = 6;
				}

				visbyte = 0;
				parity = 0;
			}
		}
		sampleindex++;
        return ret;
    }
    
    public void close() {
         sdlog.Close();
     }
}
