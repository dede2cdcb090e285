/*
 * Runs a metronome and a steady tone on one screen. A seek bar sets a tempo of 30 BPM or more. One
 * button starts a background AsyncTask that repeatedly writes a 523.25 Hz click and a silence to
 * the shared AudioGenerator; the other button plays a continuous 400 Hz tone. The background loops
 * poll the volatile flag tocar, so clearing it from a click or from a lifecycle callback ends the
 * loop and destroys the track. The flag seguro marks that nothing is playing, so each button
 * toggles between start and stop, and while one sound runs the other button and the bar are
 * disabled.
 */
package selbetec.metroflamenco;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import selbetec.metronomosimple.R;

public class  MainActivity extends Activity {
	/**
	 * True while idle; both click handlers branch on it, so it must be flipped together with tocar
	 * or a button will take the wrong branch.
	 */
	boolean seguro;
	String temp;
	/**
	 * Written on the UI thread and read by the AsyncTask loops; volatile makes the write visible
	 * so the loop actually stops.
	 */
	volatile boolean tocar;
	AudioGenerator audio = new AudioGenerator(8000);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Button afina = findViewById(R.id.afinador);
		final TextView indicador = findViewById(R.id.textView);
		final Button rapido = findViewById(R.id.button2);
		final SeekBar barra = findViewById(R.id.seekbar1);
		tocar = true;
		seguro=true;
		afina.setEnabled(true);
		barra.setEnabled(true);
		rapido.setBackgroundResource(R.drawable.botonverde);
		afina.setBackgroundResource(R.drawable.afinaoff);
		indicador.setText("70 BPM");

		rapido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starting locks the tuner button and the bar, because the tempo is read only once
				// here and a second task would write to the same AudioGenerator.
				if (seguro){
					afina.setEnabled(false);
					barra.setEnabled(false);
					seguro=false;
					tocar = true;
					//Tarea en un hilo
					hilo task = new hilo();
					// The bar's progress is offset by 30, the same offset as the label, so
					// progress 40 starts the task with "70".
					task.execute(String.valueOf(barra.getProgress()+30));

					rapido.setBackgroundResource(R.drawable.botonrojo);
					rapido.setText(R.string.parar);

				}else{
					afina.setEnabled(true);
					barra.setEnabled(true);
					seguro=true;
					tocar = false;
					rapido.setBackgroundResource(R.drawable.botonverde);
					rapido.setText(R.string.iniciar);

				}
			}
		});

		afina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (seguro){
					rapido.setEnabled(false);
					barra.setEnabled(false);
					afina.setBackgroundResource(R.drawable.afinaon);
					seguro=false;
					tocar = true;

					//Tarea en un hilo (afinador)
					afinador task = new afinador();
					task.execute(String.valueOf(barra.getProgress()+30));


				}else{
					rapido.setEnabled(true);
					barra.setEnabled(true);
					afina.setBackgroundResource(R.drawable.afinaoff);
					seguro=true;
					tocar = false;
				}

			}
		});

		barra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser) {
				// Uses the same +30 offset as the start button, so the label always shows the
				// tempo that will be played.
				indicador.setText(String.valueOf(progress+30) + " BPM");
			}
		});


	}

	@Override
	protected void onPause() {
		super.onPause();
		notify("onPause");
		// Leaving the foreground ends any running loop, and seguro resets so the next click takes
		// the start branch; the buttons and the bar go back to their stopped state.
		seguro=true;
		tocar = false;
		Button rapido = findViewById(R.id.button2);
		rapido.setBackgroundResource(R.drawable.botonverde);
		rapido.setText(R.string.iniciar);
		rapido.setEnabled(true);
		Button afina = findViewById(R.id.afinador);
		afina.setBackgroundResource(R.drawable.afinaoff);
		afina.setEnabled(true);
		findViewById(R.id.seekbar1).setEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();
		notify("onResumen");
		// onPause has already restored the buttons, so resetting the flags here keeps them
		// consistent with that stopped state.
		seguro=true;
		tocar = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		notify("onStopa");
		seguro=true;
		tocar = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		notify("onDestroy");
		seguro=true;
		tocar = false;

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		notify("onRestoreInstanceState");
		seguro=true;
		tocar = false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		notify("onSaveInstanceState");
		seguro=true;
		tocar = false;

	}

	/**
	 * The body is empty, so the lifecycle callbacks that pass their own names to it have no effect
	 * through this call.
	 */
	private void notify (String methodName){


	}







	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflar el menu; agregar items a la barra de acción si esta está presente.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the share item is handled; any other item falls through and is still reported as
		// consumed.
		switch (item.getItemId()) {
			case R.id.compartir:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=selbetec.metronomosimple");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Un metrónomo simple, sencillo y efectivo!");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Share"));
				break;

			}
		return true;
	}


	private class afinador extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... tiempo) {
			try {
				double [] tono = audio.getSineWave(1000, 8000, 400);


				audio.createPlayer();

				// Only stops when tocar is cleared by a click or a lifecycle callback.
				while (tocar){

					audio.writeSound(tono);

				}

				audio.destroyAudioTrack();

			}
			catch (Exception e){
				Log.i("ERROR ERROR",e.getMessage());
			}


			return "";
		}

		protected void onPostExecute(String result) {


		}
	}

	private class hilo extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... tiempo) {
			// One beat is the 100-length click plus pausa, giving 480000/bpm in total, which is 60
			// × 8000 / bpm. At 60 BPM this is 8000 − 100 = 7900, so a full beat is 8000. Integer
			// division truncates, and the +30 offset keeps the divisor above zero.
			int pausa = 480000/Integer.parseInt(tiempo[0]) - 100;

			try {
				double [] doNote = audio.getSineWave(100, 8000, 523.25);
				// The gap after each click, built once before the loop so every beat reuses the
				// same arrays.
				double [] silencio = audio.getSineWave(pausa, 8000, 0);

				audio.createPlayer();

				while (tocar){

					audio.writeSound(doNote);
					audio.writeSound(silencio);
				}

				audio.destroyAudioTrack();

			}
			catch (Exception e){
				Log.i("ERROR ERROR",e.getMessage());
			}

			return "";
		}

		protected void onPostExecute(String result) {


		}
	}


}
