package com.fenvanix.moscow;

final class Radio107493TrackLoadListener implements StreamInfoTask.ResultListener {

	Radio107493TrackLoadListener(Radio107493 radio107493, AudioItem audioitem) {
		radio = radio107493;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo) {
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the text in lastBadHtml; all other codes are dropped.
		switch (i) {
			case -1:
			case -3:
				radio.lastBadHtml = s;
				break;
		}
	}

	final Radio107493 radio;
	final AudioItem item;
}
