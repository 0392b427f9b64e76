package lanvorix.taxi.app;

import java.util.ArrayList;

import objects.StatsCall;

/** Receives a page of call statistics, on the UI thread. */
public interface CallStaticsRequestorDelegate {
	void requrestCompletedSuccessfully(StatsRequestType type, ArrayList<StatsCall> calls);
}
