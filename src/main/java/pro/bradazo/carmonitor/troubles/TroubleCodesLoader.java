/*
 * Looks up details for the standard and pending trouble codes in one request, flags which results
 * were pending, and orders the results so pending ones come last. apiCall builds the whole
 * response, while onSuccess and onError only log.
 */
package pro.bradazo.carmonitor.troubles;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.BaseLoader;
import pro.bradazo.carmonitor.api.entity.RequestResult;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.TroublesResult;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.TroubleCode;

import retrofit.RetrofitError;

public class TroubleCodesLoader extends BaseLoader<TroublesResult> {

    public static final String TAG = TroubleCodesLoader.class.getSimpleName();

    private List<String> pendingCodes;
	private List<String> standardCodes;

	public TroubleCodesLoader(Context context, List<String> standardCodes, List<String> pendingCodes) {
		super(context);
		this.pendingCodes = pendingCodes;
		this.standardCodes = standardCodes;
	}

	@Override
	protected Response<TroublesResult> apiCall() throws IOException {
		ArrayList<String> allCodes = new ArrayList<>(standardCodes);
		allCodes.addAll(pendingCodes);
		// All codes are joined with commas into one query: standard [P0300] and pending [P0171]
		// give "P0300,P0171". An empty string means there is nothing to look up.
		String queryString = TextUtils.join(",", allCodes);
		Response<TroublesResult> response = new Response<TroublesResult>();
		if (queryString.length() > 0) {
			try {
				TroublesResult data = RestClient.getInstance().troubles(queryString);

				List<TroubleCode> troubleCodes = data.getTroubleCodes();
				// Results are matched back to the pending list by code string, so a code that
				// appears in both lists is marked pending.
				for (TroubleCode troubleCode : troubleCodes){
					if (pendingCodes.contains(troubleCode.getCode())){
						troubleCode.setIsPendingCode(true);
					}
				}

				// Pending codes go after the standard ones
				Collections.sort(troubleCodes, (old, anOld) -> {
                    // Collections.sort is stable, so items with equal flags keep their returned
                    // order and only the standard/pending split moves them.
                    if (old.isPendingCode() == anOld.isPendingCode()){
                        return 0;
                    } else {
                        return old.isPendingCode() ? 1 : -1;
                    }
                });

				response.setAnswer(data);
				response.setRequestResult(RequestResult.SUCCESS);

			} catch (RetrofitError e) {
				// Only RetrofitError is caught here; other exceptions are not handled in this
				// method.
				response.setAnswer(null);
				response.setRequestResult(RequestResult.ERROR);
			}

		} else {

			// With no codes the request is skipped and an empty success result is returned.
			response.setAnswer(new TroublesResult(Collections.emptyList()));
			response.setRequestResult(RequestResult.SUCCESS);
		}
		return response;
	}

	@Override
	protected void onSuccess(Response response) {
        Log.d(Constants.TAG, TAG + ":onSuccess()");
	}

	@Override
	protected void onError(Response response) {
        Log.e(Constants.TAG, TAG + ":onError()");
	}

}
