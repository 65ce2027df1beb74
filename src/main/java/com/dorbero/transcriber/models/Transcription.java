/*
 * Holds one transcription record (media Uri, author, date, playback position and duration, rate,
 * text, title, file name, archived flag, type, thumbnail and labels) and the static helpers that
 * act on it. getTranscription loads a record by id through the TranscriptionProvider content URI,
 * while exportTranscription, saveAs and sharedTranscription all take their output from
 * getSharedTexto, either writing a numbered .txt file or sending a plain-text ACTION_SEND intent.
 * The type and file name are worked out lazily from the Uri on first read and then cached in their
 * fields. A search term passed to setSpan stays highlighted in the title returned by getTituloSpan
 * until clearSpan is called.
 */
package com.dorbero.transcriber.models;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.TranscriptionProvider;
import com.dorbero.transcriber.utils.UtilExtra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Transcription {
	/**
	 * isVideo compares these against the lowercased suffix that starts at the Uri's last '.', so a
	 * match must be exact and include the dot.
	 */
	private static final String[] VIDEO_TYPE = {".3gp",".mp4",".webm",".mkv",".ts",".avi"};

	private static final String COLOR_SPAN = "#81d4fa";

	public static final int TYPE_UNDEF = 0;
	public static final int TYPE_DIC = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;

	/**
	 * setSpan sets this flag and mTextSpan together, and clearSpan resets both; getTituloSpan
	 * reads them.
	 */
	private boolean mIsSpan=false;
	private String mTextSpan="";

	private int mId;
	private Uri mUri;
	private String mAutor;
	private Date mFecha;
	private double mPosicion;
	private double mDuracion;
	private String mTexto;
	private String mTitulo;
	private String mFileName;
	private boolean mArchivada;
	/**
	 * TYPE_UNDEF means not yet classified; getTipo replaces it on first read unless setTipo has
	 * already stored a type.
	 */
	private int mTipo;
	private int mRate;
	private Bitmap mThumbnail = null;
	private ArrayList<Label> mLabels = null;

	public Transcription(int id, Uri uri, String autor, double posicion,
						 double duracion, int rate, Date fecha, boolean pArchivada,
						 int tipo, String fileName, String titulo, String texto) {
		super();
		mId = id;
		mUri = uri;
		mAutor = autor;
		mPosicion = posicion;
		mDuracion = duracion;
		mRate = rate;
		mFecha = fecha;
		mTipo = tipo;
		mArchivada = pArchivada;
		mFileName = fileName;
		mTexto = texto;
		mTitulo = titulo;
	}

	/**
	 * Because the Uri is null, isDictado is true, so getTipo will resolve this object to TYPE_DIC
	 * unless setTipo is called first.
	 */
	public Transcription() {
		super();
		mId = -1;
		mUri = null;
		mAutor = "Dictado";
		mPosicion = 0;
		mDuracion = 0;
		mFecha = new Date(System.currentTimeMillis());
		mRate = 1000;
		mTexto = "";
		mTitulo = "";
		mFileName = "";
		mTipo = TYPE_UNDEF;
		mArchivada = false;
	}

	public static Transcription getTranscription(int id, ContentResolver contentResolver) {
		Transcription transcription = null;
		// The id is appended to CONTENT_URI; the method returns null when the cursor is null or
		// has no rows, and the cursor is closed in both cases.
		Uri uri = Uri.withAppendedPath(TranscriptionProvider.CONTENT_URI, String.valueOf(id));
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				transcription = TranscriptionProvider.toTranscription(cursor);
			cursor.close();
		}

		return transcription;
	}

	// Exportar transcripción
	public static void exportTranscription(Transcription mTranscription, Context context) {
		if (mTranscription != null) {
			// Obtener el nombre del archivo que contendrá la transcripción
			String nameFile = mTranscription.getTitulo();
			// Obtenemos el nombre de la carpeta específico
			String pathName = context.getResources().getString(R.string.path_folder);
			// The target folder sits under the external storage root and is named by the
			// path_folder string resource.
			File folderCarpeta = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pathName);
			// Reemplazar caracteres especiales(no incluir).
			nameFile = UtilExtra.formatPath(nameFile);
			folderCarpeta.mkdirs();
			try {
				String path = nameFile + ".txt";
				// Si existe un archivo con el mismo nombre, añadir un número.
				File file = new File(folderCarpeta.getAbsolutePath(), path);
				// Numbering example: if "Notas.txt" exists, it tries "Notas(0).txt", then
				// "Notas(1).txt", and so on, and writes to the first name that is free.
				int i = 0;
				while (file.exists()) {
					path = nameFile + "(" + String.valueOf(i) + ").txt";
					file = new File(folderCarpeta.getAbsolutePath(), path);
					i++;
				}

				OutputStreamWriter archivo = new OutputStreamWriter(new FileOutputStream(file));
				// The finally block closes the writer even when write fails; that exception still
				// reaches the catch below and is shown as an error toast.
				try {
					archivo.write(mTranscription.getSharedTexto(context));
				} finally {
					archivo.close();
				}
				Toast.makeText(context, context.getResources().getString(R.string.export_ok)
						+ folderCarpeta.getAbsolutePath() + "/" + path, Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				// Any failure, from opening the file to writing it, is reported only as a short
				// toast with the exception text and is not rethrown.
				Toast.makeText(context, context.getResources().getString(R.string.error_export)
						+ ex.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Guardar transcripción a un fichero
	public static void saveAs(String path, String pathName, Transcription mTranscription, Context context)
	{
		if (mTranscription!=null) {
			// Obtener el nombre del archivo que contendrá la transcripción
			String nameFile = path;
			// Reemplazar caracteres especiales(no incluir).
			nameFile = UtilExtra.formatPath(nameFile);
			File fileTime = new File(pathName);
			// The ".txt" suffix is removed whatever its case, so "acta.TXT" becomes "acta" and the
			// extension is added back exactly once before the same numbering loop runs.
			if (nameFile.toLowerCase().endsWith(".txt")) {
				nameFile = nameFile.substring(0, nameFile.length()-4);
			}
			fileTime.mkdirs();
			try {
				String pathFile = nameFile + ".txt";
				// Si existe un archivo con el mismo nombre, añadir un número.
				File file = new File(fileTime.getAbsolutePath(), pathFile);
				int i = 0;
				while (file.exists()) {
					pathFile = nameFile + "(" + String.valueOf(i) + ").txt";
					file = new File(fileTime.getAbsolutePath(), pathFile);
					i++;
				}
				OutputStreamWriter archivo = new OutputStreamWriter(new FileOutputStream(file));
				try {
					archivo.write(mTranscription.getSharedTexto(context));
				} finally {
					archivo.close();
				}
				Toast.makeText(context, context.getResources().getString(R.string.export_ok)
						+ fileTime.getAbsolutePath() + "/" + pathFile, Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				Toast.makeText(context, context.getResources().getString(R.string.error_export)
						+ e.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Compartir transcripción
	public static void sharedTranscription(Transcription mTranscription, Context context) {
		if (mTranscription != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEXT, mTranscription.getSharedTexto(context));
			context.startActivity(intent);
		}
	}

	public void updateFecha(){
		mFecha = new Date(System.currentTimeMillis());
	}

	public int getId() {
		return mId;
	}

	public Uri getUri() {
		return mUri;
	}

	public String getAutor() {
		return mAutor;
	}

	public Date getFecha() {
		return mFecha;
	}

	public double getPosicion() {
		return mPosicion;
	}

	public double getDuracion() {
		return mDuracion;
	}

	public String getTexto() {
		return mTexto;
	}

	public String getSharedTexto(Context context) {
		String texto = "";
		if (!getTitulo().isEmpty()) {
			texto = context.getResources().getString(R.string.hint_title) + ": " + getTitulo() + "\n";
		}
		if ((getTipo() == Transcription.TYPE_AUDIO || getTipo() == Transcription.TYPE_VIDEO) && getUri() != null) {
			texto += context.getResources().getString(R.string.file) + ": " + getUri().toString() + "\n";
		}
		texto += context.getResources().getString(R.string.hint_body) + ": " + mTexto;

		return texto;
	}

	public String getTitulo() {
		return mTitulo;
	}

	public int getRate() {
		return mRate;
	}

	// Devuelve el tipo de transcripción (audio, dictado, video, etc)
	public int getTipo() {
		// Lazy classification: a null or blank Uri gives dictation, a listed video extension gives
		// video, and any other Uri, including one with no extension, gives audio. The result is
		// cached in mTipo.
		if (mTipo==TYPE_UNDEF) {
			if (isDictado()) {
				mTipo = TYPE_DIC;
			}
			else if (isVideo()) {
				mTipo = TYPE_VIDEO;
			}
			else {
				mTipo = TYPE_AUDIO;
			}
		}
		return mTipo;
	}

	public boolean isArchivada() {
		return mArchivada;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	// Obtener nombre del archivo asociado a la transcripción
	public String getFileName(ContentResolver contentResolver) {
		// The first attempt queries the Uri and reads the DISPLAY_NAME column from its first row;
		// a name found here is cached, so the query runs only once.
		if (mFileName == null || mFileName.isEmpty()) {
			if (mUri != null && contentResolver != null) {
				Cursor cursor = contentResolver.query(mUri, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst())
						mFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					cursor.close();
				}
			}
		}

		if (mFileName == null || mFileName.isEmpty()) {
			// Si no se puede obtener el nombre del archivo por el protocolo content://, utilizo el path.
			// Funciona en casos sencillos, por ejemplo: file://ruta/del/archivo/nombre.mp4
			if (mUri != null) {
				String path = mUri.toString();
				try {
					if (!path.isEmpty() && path.lastIndexOf('/') > 0) {
						mFileName = path.substring(path.lastIndexOf('/') + 1);
					}
				} catch (Exception ex) {
					mFileName = "";
				}
			}
		}
		return mFileName;
	}

	// Comprobar si la transcripción es un dictado
	public boolean isDictado() {
		return mUri == null || mUri.toString().trim().length() == 0;
	}

	// Comprobar si la transcripción es un video
	public boolean isVideo()
	{
		boolean esVideo = false;
		if (mUri!=null && mUri.toString().lastIndexOf('.') >= 0 && !isDictado()) {
			String tipo = mUri.toString().substring(mUri.toString().lastIndexOf('.'));
			tipo = tipo.toLowerCase();
			for(String aVIDEO_TYPE : VIDEO_TYPE) {
				if (tipo.compareTo(aVIDEO_TYPE) == 0) {
					esVideo = true;
					break;
				}
			}
		}
		return esVideo;
	}

	public String getFechaTexto() {
		String fecha;
		long curTime = System.currentTimeMillis();
		// Integer division counts whole elapsed days. Under 24 hours it shows only the time; for
		// example, 30 hours ago gives day = 1, so only the date is shown.
		long day = (curTime - mFecha.getTime())/(24*60*60*1000);
		if (day >= 1)
			fecha = java.text.DateFormat.getDateInstance().format(mFecha);
		else
			fecha = java.text.DateFormat.getTimeInstance().format(mFecha);
		return fecha;
	}

	public void setTexto(String texto) {
		mTexto = texto;
	}

	public void setPosicion(double posicion) {
		mPosicion = posicion;
	}

	public void setDuracion(double duracion) {
		mDuracion = duracion;
	}

	public void setRate(int rate) {
		mRate = rate;
	}

	public void setTitulo(String titulo) {
		mTitulo = titulo;
	}

	public void setTipo(int tipo) {
		mTipo = tipo;
	}

	public void setArchivada(boolean archivada) {
		mArchivada = archivada;
	}

	public void setThumbnail(Bitmap thumbnail) {
		mThumbnail = thumbnail;
	}

	public boolean isSpan() {
		return this.mIsSpan;
	}

	public void setSpan(String spanText) {
		mIsSpan = true;
		mTextSpan = spanText;
	}

	// Resaltar en el título, con otro color, la porción que coincida con mTextSpan
	public Spannable getTituloSpan() {
		Spannable spanTitulo = new SpannableString(mTitulo);
		if (mIsSpan && mTextSpan.length() > 0 && mTitulo.length() > 0) {
			// The first case-insensitive match is used. For the title "Clase de Física" and the
			// span "fís", start is 9, so characters 9 to 12 are colored.
			int start = mTitulo.toLowerCase().indexOf(mTextSpan.toLowerCase());
			// The bound check keeps the span inside the title even if lowercasing changes the
			// string's length.
			if (start >= 0 && start + mTextSpan.length() <= mTitulo.length()) {
				spanTitulo.setSpan(new ForegroundColorSpan(Color.parseColor(COLOR_SPAN)),
						start, start + mTextSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanTitulo;
	}

	// Quitar el resaltado del título
	public void clearSpan() {
		mIsSpan = false;
		mTextSpan = "";
	}

	public void setLabel(ArrayList<Label> labels) {
		mLabels = labels;
	}

	// Obtiene las etiquetas
	public ArrayList getLabels() { return mLabels; }

}
