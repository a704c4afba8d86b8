/*
 * Shows a ticking clock, today's weekday and date, and the last recorded leave time, and lets the
 * user report a sick day, leave or holiday to the gate server. The check-in button opens a dialog
 * only when the stored "status" preference is empty or equals Constant.TAG_ANALOG_OUT. Confirming
 * the dialog passes the current location, the stored credentials, a reason tag and the typed
 * reason to FeedData. On an "OK" reply, FeedData saves a timestamped reason under "timeinsick" and
 * redraws the status line. The clock runs on a Handler that is started in onResume and stopped in
 * onStop.
 */
package com.cylefen.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.cylefen.delivery.Constant;
import com.cylefen.delivery.MyApplication;
import com.cylefen.delivery.R;
import com.cylefen.rest.ApiClient;
import com.cylefen.rest.ApiInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SickFragment extends BaseFragment {

	private TextView txtStatus, txtTime, txtDay, txtYear;

	private Button btnCheckIn;

	/**
	 * These are bound from the dialog's custom view each time the dialog opens, not from the
	 * fragment layout, so they stay null until the first dialog.
	 */
	private RadioButton radioSick, radioLeave, radioHoliday;

	/**
	 * Like edtLeave and edtSick, this is rebound on every dialog opening and points at the field
	 * of the latest dialog.
	 */
	private EditText edtHoliday;

	private EditText edtLeave;

	private EditText edtSick;

	/**
	 * A new Handler is created on every onResume, and runnable always reschedules itself on
	 * whatever this field holds.
	 */
	private Handler handler;

	private Observable<Response<ResponseBody>> responseObservable;

	/**
	 * Arguments are an empty Bundle, so nothing is read back from them.
	 */
	public static SickFragment newInstance() {

		SickFragment fragment = new SickFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sick, container, false);

		bindView(v);

		setupView();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (handler != null) {
			handler.removeCallbacks(runnable); // after a pause without a stop the clock still runs on the old handler
		}
		handler = new Handler();
		// Posting at once, rather than delayed, fills txtTime immediately instead of leaving it
		// blank for the first second.
		handler.post(runnable);
	}

	@Override
	public void onStop() {
		super.onStop();
		// handler is non-null here because onResume has run before any onStop.
		handler.removeCallbacks(runnable);
	}

	private void bindView(View v) {

		txtStatus = (TextView) v.findViewById(R.id.txtStatus);
		txtTime = (TextView) v.findViewById(R.id.txtTime);
		txtDay = (TextView) v.findViewById(R.id.txtDay);
		txtYear = (TextView) v.findViewById(R.id.txtYear);

		btnCheckIn = (Button) v.findViewById(R.id.btnCheckIn);

	}

	/**
	 * Weekday and date are written only once, when the view is created, so they do not roll over
	 * at midnight; only txtTime is refreshed by runnable.
	 */
	private void setupView() {

		// init time and day
		Calendar calendar = Calendar.getInstance();
		Date currentTime = calendar.getTime();

		txtDay.setText(new SimpleDateFormat("EEEE", Locale.getDefault())
				.format(currentTime.getTime()));
		txtYear.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
				.format(currentTime.getTime()));

		setBtnCheckIn();

		btnCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leave can be reported only when no status is stored or the stored status is the
				// "out" tag; any other status goes to the else branch below.
				if (MyApplication.prefs(getActivity()).getString("status", "")
						.equals("")
						|| MyApplication.prefs(getActivity())
								.getString("status", "").equals(Constant.TAG_ANALOG_OUT)) {

					final MaterialDialog dialog = new MaterialDialog.Builder(
							getActivity())
							.customView(R.layout.dialog_customview_sick, true)
							.title(R.string.app_alert).theme(Theme.LIGHT)
							.positiveText(R.string.app_ok)
							.negativeText(R.string.app_cancel)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Only three tags are sent: sick, leave, or holiday for every
									// other case, including when no radio button is checked.
									if (radioSick.isChecked()) {
										// Location numbers are turned into strings by
										// concatenation, Button1–3 are fixed constants, and text2
										// is always empty.
										FeedData("" + mLocation.getLongitude(),
												"" + mLocation.getLatitude(),
												"" + mLocation.getAltitude(),
												"" + mLocation.getSpeed(),
												"" + mLocation.getBearing(),
												MyApplication
														.prefs(getActivity())
														.getString("username",
																""),
												MyApplication
														.prefs(getActivity())
														.getString("password",
																""), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2,
												Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_SICK, edtSick.getText()
														.toString(), "");
									} else if (radioLeave.isChecked()) {
										FeedData("" + mLocation.getLongitude(),
												"" + mLocation.getLatitude(),
												"" + mLocation.getAltitude(),
												"" + mLocation.getSpeed(),
												"" + mLocation.getBearing(),
												MyApplication
														.prefs(getActivity())
														.getString("username",
																""),
												MyApplication
														.prefs(getActivity())
														.getString("password",
																""), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2,
												Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_LEAVE, edtLeave.getText()
														.toString(), "");
									} else {
										FeedData("" + mLocation.getLongitude(),
												"" + mLocation.getLatitude(),
												"" + mLocation.getAltitude(),
												"" + mLocation.getSpeed(),
												"" + mLocation.getBearing(),
												MyApplication
														.prefs(getActivity())
														.getString("username",
																""),
												MyApplication
														.prefs(getActivity())
														.getString("password",
																""), Constant.TAG_BUTTON_1, Constant.TAG_BUTTON_2,
												Constant.TAG_BUTTON_3, Constant.TAG_ANALOG_HOLIDAY, edtHoliday
														.getText().toString(),
												"");
									}
								}
							}).show();// end choose dialog.

					// These lookups run after show() returns, so the positive callback, which
					// fires later on a button press, reads the views of this dialog.
					radioSick = (RadioButton) dialog.getCustomView()
							.findViewById(R.id.radioSick);
					radioLeave = (RadioButton) dialog.getCustomView()
							.findViewById(R.id.radioLeave);
					radioHoliday = (RadioButton) dialog.getCustomView()
							.findViewById(R.id.radioHoliday);

					edtSick = (EditText) dialog.getCustomView().findViewById(
							R.id.edtSick);
					edtLeave = (EditText) dialog.getCustomView().findViewById(
							R.id.edtLeave);
					edtHoliday = (EditText) dialog.getCustomView().findViewById(
							R.id.edtHoliday);

					// One shared listener handles all three buttons and tells them apart by view
					// id.
					radioSick.setOnClickListener(onClickListener);
					radioLeave.setOnClickListener(onClickListener);
					radioHoliday.setOnClickListener(onClickListener);

				} else {
					// Any other stored status only shows the check-out message, and nothing is
					// sent.
					showDialog(getString(R.string.app_check_out), getString(R.string.app_cancel));
				}

			}
		});
	}

	/**
	 * Each run reschedules itself 1000 ms later, so the chain ends only when removeCallbacks is
	 * called on the same handler.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// get time system every 1000 millis
			Calendar calendar = Calendar.getInstance();
			Date currentTime = calendar.getTime();

			txtTime.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
					.format(currentTime.getTime()));

			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Shows only the reason field of the chosen button and empties the other two, so text typed
	 * under one choice does not stay in a hidden field.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.radioSick) {
				edtSick.setVisibility(View.VISIBLE);
				edtLeave.setVisibility(View.GONE);
				edtHoliday.setVisibility(View.GONE);

				edtLeave.setText("");
				edtHoliday.setText("");

			} else if (v.getId() == R.id.radioLeave) {
				edtSick.setVisibility(View.GONE);
				edtLeave.setVisibility(View.VISIBLE);
				edtHoliday.setVisibility(View.GONE);

				edtSick.setText("");
				edtHoliday.setText("");

			} else if (v.getId() == R.id.radioHoliday) {
				edtSick.setVisibility(View.GONE);
				edtLeave.setVisibility(View.GONE);
				edtHoliday.setVisibility(View.VISIBLE);

				edtSick.setText("");
				edtLeave.setText("");
			}
		}
	};

	/**
	 * Sets only the status text, not the button; when "timeinsick" has never been saved, the fixed
	 * label appears with nothing after it.
	 */
	private void setBtnCheckIn() {
		txtStatus.setText("ลางานเมื่อ "
				+ MyApplication.prefs(getActivity()).getString("timeinsick", ""));
	}

	/**
	 * Parameters map one-to-one onto the query parameters of ApiInterface.setGate. A progress
	 * dialog is shown first and is hidden in both onError and onNext.
	 */
	public void FeedData(String longitude, String latitude, String altitude,
			String speed, String heading, String username, String pw,
			String button1, String button2, String button3, String analog1,
			String text1, String text2) {

		showProgressDialog();

		ApiInterface serviceAPI = ApiClient.getClient(getActivity()).create(
				ApiInterface.class);

		// The password is passed through MyApplication.m_InvertString before it is sent. The
		// request runs on a new thread, and results come back on the main thread so the callbacks
		// can touch views.
		responseObservable = serviceAPI.setGate(longitude, latitude, altitude,
				speed, heading, username, MyApplication.m_InvertString(pw),
				button1, button2, button3, analog1, text1, text2)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread());

		// The Subscription is kept in the inherited subscription field.
		subscription = responseObservable
				.subscribe(new Observer<Response<ResponseBody>>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						hideProgressDialog();
						showDialog(e.getMessage(),
								getString(R.string.app_cancel));
					}

					@Override
					public void onNext(Response<ResponseBody> bodyResponse) {

						hideProgressDialog();

						// Any status other than 200 shows the internet-error message, whatever the
						// body holds.
						if (bodyResponse.code() == 200) {

							try {
								// the body can only be read once
								String body = bodyResponse.body().string();
								// Only an exact "OK" body counts as success; any other body text
								// is shown to the user as the error.
								if (body.equals("OK")) {

									// The stored value joins the on-screen clock, weekday and date
									// with the reason, for example "HH:mm:ss weekday dd MMMM yyyy"
									// followed by the reason label and text1. The time is
									// therefore the time the reply arrived, not the time the
									// request was sent.
									MyApplication
											.prefs(getActivity())
											.edit()
											.putString(
													"timeinsick",
													txtTime.getText()
															.toString()
															+ " "
															+ txtDay.getText()
																	.toString()
															+ " "
															+ txtYear
																	.getText()
																	.toString()
															+ " เหตุผลการลา : "
															+ text1).apply();

									// Redraws the status line from the value just saved.
									setBtnCheckIn();

									showDialog(
											getString(R.string.app_success),
											getString(R.string.app_ok));

								} else {
									showDialog(
											body,
											getString(R.string.app_cancel));
								}
							} catch (IOException e) {
								showDialog(e.getMessage(),
										getString(R.string.app_cancel));
							}
						} else {
							showDialog(getString(R.string.app_internet),
									getString(R.string.app_cancel));
						}
					}
				});
	}
}
