package android.trentino.marketing.fileutils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import it.sybevia.android.it.R;

/** Singleton che permette la gestione delle {@link android.app.Notification Notification} di Android
 * sulla barra di stato.*/
@SuppressLint("NewApi")
public class NotifyManager
{
	/** Istanza della classe singleton.*/
	static NotifyManager notify;

	/** Riferimento al servizio {@link android.app.NotificationManager NotificationManager} che si occupa di tutte le invocazioni sulla classe di Android.*/
	private NotificationManager manager;
	/** Notifica gestita dalla classe.*/
	private Notification notification;

	/** Identificatore della notifica gestita dalla classe.*/
	public static final int NOTIFICATION_ID = 101;

	/** Percentuale dopo il quale aggiornare la notifica.
	 * Utilizzato da {@link NotifyManager#addNotifyProgress(int)}
	 * @see NotifyManager#PERCENT_MAX*/
	public static final int PERCENT_INCREMENT = 10;
	/** Valore impostato per indicare il massimo della percentuale.
	 * @see NotifyManager#PERCENT_INCREMENT*/
	public static final int PERCENT_MAX = 100;

	/** Risorsa drawable da utilizzare per la notifica.*/
	private int icon = 0;
	/** Titolo della notifica gestita dalla classe.*/
	private String title = "";
	/** Descrizione della notifica gestita dalla classe.*/
	private String description = "";

	/** Valore dell'attuale stato del progresso della notifica.*/
	private int progress = 0;
	/** Valore massimo del progresso della notifica.*/
	private int progressMax = 0;
	/** Parametro di passaggio utilizzato da {@link NotifyManager#addNotifyProgress(int)}
	 * per il controllo del progresso e aggiornato solo quando la percentuale
	 * di progresso da {@link NotifyManager#PERCENT_INCREMENT PERCENT_INCREMENT} è soddisfatta.
	 * */
	private int progressPercent = 0;
	/** Parametro che indica se il progresso deve essere mostrato o no.*/
	private boolean showProgress = false;

	/** Context utilizzato per creare la notifica.*/
	private Context context;

	/** Costruttore di base per la creazione dell'istanza.
	 * @param _context Context entro il quale la notifica verrà utilizzata*/
	public NotifyManager(Context _context)
	{
		// 1. Creazione dei riferimenti al manager di notifiche.
		manager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		context = _context;
	}

	/** Metodo che restituisce l'istanza condivisa del NotifyManager.
	 * @return {@link NotifyManager} - Riferimento della classe singleton.*/
	public static NotifyManager sharedInstance(Context context)
	{
		// 1. Verifica inizializzazione.
		if (NotifyManager.notify == null)
		{
			// Only the first caller's context is kept for the life of the process. Later arguments
			// are ignored.
			notify = new NotifyManager(context);
		}
		return (notify);
	}

	/** Metodo per la creazione della notifica.
	 * Una volta creata viene mostrata sulla barra delle notifiche di sistema.
	 * @param _icon		- {@link Integer}	Id risorsa dell'icona della notifica.
	 * @param _title		- {@link String}	Titolo della notifica.
	 * @param _description	- {@link String}	Text description della notifica.*/
	public void createNotification(int _icon, String _title, String _description)
	{
		// 1. Creazione dei dati in locale della classe.
		icon = _icon;
		// If a notification already exists, showNotify reapplies only the description. The new
		// icon and title take effect only after hideNotify.
		title = _title;
		description = _description;

		// 2. Impostazione dei parametri che riguardano il progresso.
		progress = 0;
		progressMax = 0;
		progressPercent = 0;
		showProgress = false;

		// 3. Avvio della creazione della notifica.
		showNotify();
	}

	/** Metodo per la creazione della notifica con indicatore di progresso attivato.
	 * Una volta creata viene mostrata sulla barra delle notifiche di sistema.
	 * @param _icon		- {@link Integer}	Id risorsa dell'icona della notifica.
	 * @param _title		- {@link String}	Titolo della notifica.
	 * @param _description	- {@link String}	Text description della notifica.
	 * @param _max		- {@link Integer}	Valore massimo di progresso.*/
	public void createNotification(int _icon, String _title, String _description, int _max)
	{
		// 1. Creazione dei dati in locale della classe.
		icon = _icon;
		title = _title;
		description = _description;
		
		// 2. Impostazione dei parametri che riguardano il progresso.
		progress = 0;
		// A max of 0 makes addNotifyProgress return without doing anything.
		progressMax = _max;
		progressPercent = 0;
		// The bar stays hidden until progress becomes non-zero, because showNotify checks both
		// flags.
		showProgress = true;
		
		
		// 3. Avvio della creazione della notifica.
		showNotify();
	}

	/** Metodo che gestisce la creazione e l'aggiornamento dell'oggetto {@link android.app.Notification Notification}.*/
	private synchronized void showNotify()
	{
		// 1. Verifica se la notifica è già istanziata
		if (notification == null)
		{
			// 2. Inizializzazione del pending intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

			// 3. Inizializzazione dell'oggetto notification.
			notification = new Notification(icon, description, System.currentTimeMillis());
			// Tapping the notification removes it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			// 4. Aggiunta del contentview da utilizzare.
			notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_progress);
			notification.contentIntent = contentIntent;

			// 5. Impostazione del contenuto iniziale dei campi di testo.
			notification.contentView.setImageViewResource(R.id.status_icon, icon);
			notification.contentView.setTextViewText(R.id.title_text, title);
		} // end if notification.

		// 6. Aggiornamento del testo di stato.
		notification.contentView.setTextViewText(R.id.status_text, description);

		// 7. Verifica della gestione della progressbar.
		if (showProgress == true && progress != 0)
		{
			// 8. Visualizzazione e aggiornamento della progressbar
			notification.contentView.setViewVisibility(R.id.status_progress, View.VISIBLE);
			notification.contentView.setProgressBar(R.id.status_progress, progressMax, progress, false);
		} else {
			notification.contentView.setViewVisibility(R.id.status_progress, View.GONE);
		} // end if/else progress.

		// 9. Update della notifica.
		manager.notify(NotifyManager.NOTIFICATION_ID, notification);
	}

	/** Metodo che aggiorna il testo della notifica.
	 * @param _description {@link String} - Text description della notifica.*/
	public void setNotifyDescription(String _description)
	{
		// 1. Verifica istanza della notifica
		if (notification != null)
		{
			// 2. Update dei dati della notifica.
			description = _description;
			// Ignored when no notification exists, either before createNotification or after
			// hideNotify.
			showNotify();
		} // end if notification.
	}

	/** Metodo che aggiorna il valore di progresso della notifica.
	 * @param _progress {@link Integer} - Nuovo valore assunto dalla notifica.*/
	public void setNotifyProgress(int _progress)
	{
		// 1. Verifica istanza della notifica
		if (notification != null)
		{
			// 2. Update dei dati della notifica.
			progress = _progress;
			// Bypasses the percent throttle and redraws on every call. The value is not clamped to
			// progressMax.
			showNotify();
		} // end if notification.
	}

	/** Metodo che aggiunge il progresso della notifica se l'incremento prestabilito
	 * dalla costante {@link NotifyManager#PERCENT_INCREMENT PERCENT_INCREMENT} è stato raggiunto.
	 * @param _how {@link Integer} - Numero intero da aggiungere al progresso corrente.
	 * @see NotifyManager#PERCENT_INCREMENT*/
	public void addNotifyProgress(int _how)
	{
		// 1. Verifica istanza della notifica e del valore massimo
		if (notification == null || progressMax == 0)
			return;

		// 2. Incremento del progresso corrente.
		progress += _how;

		// 3. Verifica valore progresso
		if (progress >= progressMax)
		{
			// From here on the bar is hidden and progress stays at max. Every later call lands in
			// this branch and redraws.
			showProgress = false;
			progress = progressMax;
			progressPercent = 0;

			// 4. Update dei dati della notifica.
			showNotify();
		} else {

			// 5. Verifica primo giro
			if (progress == _how)
			{
				// 6. Update dei dati della notifica.
				showNotify();
			}
			// 7. Percentuale di aggiornamento
			else
			{
				// 8. Calcolo percentuale di progresso della notifica
				int progressPerCent = (int) (((long) progress * PERCENT_MAX) / progressMax);

				// 9. Verifica incremento percentuale
				if (progressPerCent > progressPercent + PERCENT_INCREMENT)
				{
					// Redraws only after more than PERCENT_INCREMENT percent since the last
					// redraw. With max 200 and steps of 4, the first redraw is at 4, then at 22
					// (11%), then at 44 (22%).
					progressPercent = progressPerCent;
					showNotify();
				}
			}
		} // end if/else progressMax.
	}

	/** Metodo che aggiorna il valore massimo della progressbar della notifica e azzera il progresso esistente.
	 * @param _max {@link Integer} - Nuovo valore massimo della progressbar.*/
	public void setNotyfyProgressMax(int _max)
	{
		// 1. Reset dei valori di progresso
		progress = 0;
		// Does not redraw. The new max appears at the next showNotify. showProgress becomes true
		// again even after a completed run.
		progressPercent = 0;
		progressMax = _max;

		// 2. Update del flag di gestione progressbar.
		showProgress = true;
	}

	/** Metodo che rimuove la notifica dalla barra di sistema.*/
	public synchronized void hideNotify()
	{
		// 1. Cancellazione della notifica
		manager.cancel(NotifyManager.NOTIFICATION_ID);

		// 2. Invalidazione dell'istanza della notifica
		notification = null;
	}

	/** Metodo che rimuove la notifica dalla barra di sistema dopo i millisecondi passati come parametro.
	 * @param _milliSeconds {@link Integer} - Millisecondi ritardo rimozione della notifica dalla barra di stato.*/
	public void hideNotifyAfter(final int _milliSeconds)
	{
		// 1. Creazione dell'oggetto Thread da eseguire in background.
		Thread backgroundTask = new Thread()
		{
			// Runs on the new thread. hideNotify cancels by the fixed NOTIFICATION_ID, so a
			// notification created during the wait is removed as well.
			public void run() 
			{
				// 2. Sleep task
				try 
				{
					// A negative delay makes Thread.sleep throw IllegalArgumentException, which is
					// not caught here, so the notification stays.
					Thread.sleep(_milliSeconds);
				} catch (InterruptedException e) {
					// After an interrupt the method still falls through to hideNotify, so the
					// notification is removed early rather than kept.
					e.printStackTrace();
				}

				// 3. Rimozione della notifica
				hideNotify(); 
			}
		};

		// 4. Avvio del Thread in backgound.
		backgroundTask.start();
	} // end method.
}
