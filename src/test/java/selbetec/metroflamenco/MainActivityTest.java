/*
 * Runs MainActivity under Robolectric and checks the sound it makes by capturing the PCM bytes
 * written to shadowed AudioTracks. A listener registered before each test counts the written bytes
 * and stores them in a shared buffer. muestras waits for enough bytes and decodes them as
 * little-endian 16-bit samples. assertCalla waits until the byte count stops growing. The tests
 * click the tempo and tuner buttons, then check backgrounds, enabled states, beat spacing,
 * zero-crossing rate and that playback stops.
 */
package selbetec.metroflamenco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import selbetec.metronomosimple.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private long escritos;
	/**
	 * Audio is written off the test thread, so both fields are changed only under the pcm lock.
	 * escritos counts every byte, but bytes are stored only while the buffer holds under 64000, so
	 * one large write can push it past that size.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener oyente = (pista, datos, formato) -> {
		synchronized (pcm) {
			escritos += datos.length;
			if (pcm.size() < 64000) pcm.write(datos, 0, datos.length);
		}
	};
	private ActivityController<MainActivity> controlador;
	private MainActivity actividad;
	private TextView indicador;
	private SeekBar barra;
	private Button rapido;
	private Button afina;

	@Before
	public void arrancar() {
		// The listener is registered before the activity is built, so it is already in place for
		// the first write.
		ShadowAudioTrack.addAudioDataListener(oyente);
		controlador = Robolectric.buildActivity(MainActivity.class).setup();
		actividad = controlador.get();
		indicador = actividad.findViewById(R.id.textView);
		barra = actividad.findViewById(R.id.seekbar1);
		rapido = actividad.findViewById(R.id.button2);
		afina = actividad.findViewById(R.id.afinador);
	}

	@After
	public void callar() {
		actividad.tocar = false;
		// The registration is static, so removing it here keeps later tests from feeding this
		// test's buffer.
		ShadowAudioTrack.removeAudioDataListener(oyente);
	}

	private long escritos() {
		synchronized (pcm) {
			return escritos;
		}
	}

	// Waits up to 10 s for the bytes, then gives the kept part as 16-bit samples.
	private short[] muestras(int bytes) throws InterruptedException {
		// If time runs out, the loop just ends and the assertion below reports the shortfall.
		for (int i = 0; i < 500 && escritos() < bytes; i++) Thread.sleep(20);
		synchronized (pcm) {
			assertTrue(pcm.size() >= bytes);
			byte[] b = pcm.toByteArray();
			short[] s = new short[b.length / 2];
			// The low byte is masked with 0xff so its sign bit does not spread into the high half.
			// For example, bytes 0x34, 0x12 give 0x1234. An odd trailing byte is dropped.
			for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			return s;
		}
	}

	private void assertCalla() throws InterruptedException {
		// Starting at -1 forces at least one pass. The loop reads the count every 100 ms until two
		// readings match or 50 tries pass. The code then waits 200 ms more and checks that nothing
		// else arrived.
		long antes = -1;
		for (int i = 0; i < 50 && antes != escritos(); i++) {
			antes = escritos();
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertEquals(antes, escritos());
	}

	private static void assertFondo(int drawable, View vista) {
		// Compares the resource id that the view's background drawable was created from.
		assertEquals(drawable, shadowOf(vista.getBackground()).getCreatedFromResId());
	}

	@Test
	public void arranca() {
		assertEquals("70 BPM", indicador.getText().toString());
		// The displayed tempo is the bar's progress plus 30, so 70 BPM is progress 40, and
		// eligeTempo's progress 90 gives 120.
		assertEquals(70, barra.getProgress() + 30);
		assertFondo(R.drawable.botonverde, rapido);
		assertFondo(R.drawable.afinaoff, afina);
	}

	@Test
	public void eligeTempo() {
		barra.setProgress(90);
		assertEquals("120 BPM", indicador.getText().toString());
	}

	@Test
	public void metronomo() throws Exception {
		barra.setProgress(90);
		rapido.performClick();
		assertFondo(R.drawable.botonrojo, rapido);
		assertEquals(actividad.getString(R.string.parar), rapido.getText().toString());
		assertFalse(barra.isEnabled() || afina.isEnabled());
		// 4·4000·2 = 32000 bytes, i.e. 16000 samples, which is room for four onsets 4000 samples
		// apart.
		short[] s = muestras(4 * 4000 * 2);
		int golpes = 0;
		int anterior = 0;
		for (int i = 1; i < s.length; i++) {
			// An onset is a nonzero sample after a zero one. After the first onset, each must come
			// 480000/120 = 4000 samples after the previous one.
			if (s[i] != 0 && s[i - 1] == 0) {
				if (golpes++ > 0) assertEquals(480000 / 120, i - anterior);
				anterior = i;
			}
		}
		assertTrue(golpes >= 4);
		rapido.performClick();
		assertCalla();
		assertFondo(R.drawable.botonverde, rapido);
		assertEquals(actividad.getString(R.string.iniciar), rapido.getText().toString());
		assertTrue(barra.isEnabled() && afina.isEnabled());
	}

	@Test
	public void afinador() throws Exception {
		afina.performClick();
		assertFondo(R.drawable.afinaon, afina);
		assertFalse(rapido.isEnabled() || barra.isEnabled());
		// 16000 bytes give 8000 samples.
		short[] s = muestras(16000);
		int cambios = 0;
		for (int i = 1; i < s.length; i++) if ((s[i] < 0) != (s[i - 1] < 0)) cambios++;
		// The share of neighbouring pairs with differing signs must be 2.0·400/8000 = 0.1, within
		// 0.002. That is about 800 changes in 8000 samples.
		assertEquals(2.0 * 400 / 8000, (double) cambios / s.length, 0.002);
		afina.performClick();
		assertCalla();
		assertFondo(R.drawable.afinaoff, afina);
		assertTrue(rapido.isEnabled() && barra.isEnabled());
	}

	// Both buttons are clicked on and off before their tasks start; the tasks then run in turn and must end.
	@Test
	public void pararAntesDeEmpezarCalla() throws Exception {
		List<Runnable> tareas = new ArrayList<>();
		// Tasks are stored instead of run, so all four clicks happen before any task starts.
		ShadowPausedAsyncTask.overrideExecutor(tareas::add);
		rapido.performClick();
		rapido.performClick();
		afina.performClick();
		afina.performClick();
		Thread tocan = new Thread(() -> tareas.forEach(Runnable::run));
		tocan.start();
		// A timed join stops a task that never returns from hanging the test. Instead, the thread
		// is still alive after 5 s and the assertion fails.
		tocan.join(5000);
		assertFalse(tocan.isAlive());
	}

	@Test
	public void salirCallaElSonido() throws Exception {
		rapido.performClick();
		// Waits for some sound first, so that the check sees playback stopping rather than a
		// player that never started.
		muestras(2000);
		controlador.pause();
		assertCalla();
	}

	@Test
	public void compartir() {
		RoboMenu menu = new RoboMenu(actividad);
		assertTrue(actividad.onCreateOptionsMenu(menu));
		actividad.onOptionsItemSelected(menu.findItem(R.id.compartir));
		// The share item must start a chooser whose wrapped intent is a plain-text send with the
		// expected text and subject.
		Intent elegir = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
		Intent envio = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("text/plain", envio.getType());
		assertEquals("https://play.google.com/store/apps/details?id=selbetec.metronomosimple",
				envio.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Un metrónomo simple, sencillo y efectivo!", envio.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
