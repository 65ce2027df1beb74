package com.dorbero.transcriber.models;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;

/**
 * Aplica las reglas de reconocimiento de patrones al texto.
 */
public class RecognitionPatterns {
	
	/**
	 * mPatrones and mPatronesReemplazos are parallel arrays: entry i of the first is replaced by
	 * entry i of the second. mPatronesL, mPatronesR and mPatronesMayuscula are strings of single
	 * characters, searched with indexOf.
	 */
	Context mContext;
	CharSequence[] mPatrones;
	CharSequence[] mPatronesReemplazos;
	String mPatronesMayuscula = "";
	int mMinPatron;
	String mPatronesL; // patrones izquierda
	String mPatronesR; // patrones derecha
	
	public RecognitionPatterns(Context context) {
		mContext = context;
		fillPatrones();
	}
	
	public CharSequence[] getPatrones() {
		return mPatrones;
	}
	
	public CharSequence[] getPatronesReemplazos() {
		return mPatronesReemplazos;
	}
	
	/**
	 * Puts textoSustituto into texto at start unless after is set, then rewrites the range [start,
	 * start+count) of that text. Returns the replacement with a range that may be widened to
	 * swallow nearby spaces, or null when nothing is to change. start+count must fit in the text
	 * after insertion, or substring throws.
	 */
	public PatternResult aplicarReemplazoPatron(String texto, String textoSustituto, ArrayList<Word> patrones, int start, int count, boolean after) {
		String trimmedText;
		String replaceText;

		boolean first = false;
		// Si "after", el texto ya se está añadiendo cuando entra en esta función
		if (!after) {
			// Añadir inicio y fin de la transformación al texto original.
			if (start==0)
				texto = textoSustituto + texto;
			else if (start==texto.length())
				texto = texto + textoSustituto;
			else
				texto = texto.substring(0, start) + textoSustituto + texto.substring(start);
		}

		// Inicio ESPECIAL - Borrar nueva linea (\n) dejando un espacio
		// Detectar > "texto.\n Espacios" al inicio de una línea.
		if (start-2>=0 && 
				start-2<texto.length() && 
				texto.charAt(start-1)==' ' && 
				texto.charAt(start-2)=='\n') {
			// The range starts right after "\n ", so the space after the newline is treated as
			// part of it.
			first = true;
		}
		// Fin ESPECIAL - Borrar nueva linea (\n) dejando un espacio

		// Aplicar el reemplazo encontrando correspondencia con los patrones
		trimmedText = texto.substring(start, start+count);
		// ReemplazarPatron returns the range unchanged when no pattern matched, so the equality
		// test below means "no match".
		replaceText = ReemplazarPatron(trimmedText, patrones);

		// Si el reemplazo es un único espacio, devolverlo sin más cambios
		if (replaceText.compareTo(" ")==0)
			return new PatternResult(replaceText, start, count);
		if (trimmedText.compareTo(replaceText)==0 || UtilExtra.trim(replaceText).length()==0) {
			if (first) {
				// Inicio ESPECIAL - Borrar nueva linea (\n) dejando un espacio
				String sourceText = aplicarMayusculas(texto, replaceText, start);
				// The range is widened one character to the left to take the space after the
				// newline, e.g. start 5, count 3 becomes start 4, count 4.
				return new PatternResult(sourceText, start-1, count+1);
				// FIN ESPECIAL - Borrar nueva linea (\n) dejando un espacio
			}
			else if (   replaceText.length()>0 && 
					replaceText.startsWith(" ") &&
					start-1>0 && start-1<texto.length() &&
					texto.charAt(start-1)=='\n') {
				// Inicio ESPECIAL - Borrar nueva linea (\n) dejando un espacio
				// Detecto al inicio de una nueva línea un reemplazo que comienza con " " (un espacio).
				String sourceText = aplicarMayusculas(texto, replaceText, start);
				return new PatternResult(UtilExtra.trimL(sourceText), start, count);
				// FIN ESPECIAL - Borrar nueva linea (\n) dejando un espacio
			}
			else if (replaceText.indexOf("\n ")>0) {
				String sourceText = aplicarMayusculas(texto, 
						replaceText.replace("\n ", "\n"), start);

				return new PatternResult(UtilExtra.trimL(sourceText), start, count);
			}
			// null tells the caller to leave the text as it is.
			return null;
		}
		// Spaces at the edges are stripped here and added back below, based on what is next to the
		// range.
		replaceText = UtilExtra.trim(replaceText);

		// Detectar si hay un espacio justo antes del texto reconocido
		boolean spaceBefore = false;
		int startAux = start-1;
		if (startAux>0 && startAux<texto.length()) {
			if (texto.charAt(startAux)==' ') 
				spaceBefore = true;
		}
		// Detectar si hay un espacio justo después del texto reconocido
		boolean spaceAfter = start+count<texto.length() && texto.charAt(start+count)==' ';

		boolean left = false;
		boolean right = false;
		boolean addLeft = false;
		// left is true when the first character is not one that replacements attach directly to
		// preceding text, so a separating space is needed before it.
		if (mPatronesL.indexOf(replaceText.charAt(0))<0)
			left = true;
		if (mPatronesR.indexOf(replaceText.charAt(replaceText.length()-1))<0) 
			right = true;

		// No space is added at the start of the text, before a newline, or when a space is already
		// there.
		if (left && start>0 && texto.charAt(start)!='\n' && !spaceBefore) {
			replaceText = " "+replaceText;
			addLeft = true;
		}
		else if ((!left && spaceBefore && start>0) || first) {
			// Inicio Especial - Borrar el espacio anterior
			// Si el reemplazo se une por la izquierda, o es "texto.\n Espacios" al inicio de una línea,
			// se incluye el espacio anterior en el reemplazo
			start--;
			count++;
			// Fin Especial - Borrar el espacio anterior
		}

		if (right && start+count<texto.length() &&
				(!spaceAfter || texto.charAt(textoSustituto.length()+start)!=' ')) {
			replaceText = replaceText+" ";
		}
		else if (!right && start+count<texto.length() && spaceAfter) {
			// Inicio especial
			// Incluir el espacio posterior en el reemplazo
			count++;
			// Fin especial
		}

		// Al inicio del texto o de una línea no se deja el espacio inicial, salvo si se añadió antes
		boolean quitarEspacio = (start==0 || UtilExtra.trim(texto).endsWith("\n"))
				&& replaceText.startsWith(" ") && !addLeft;
		// Capitalisation looks at the characters before start, so it must run after start has been
		// adjusted above.
		replaceText = aplicarMayusculas(texto, quitarEspacio ? replaceText.substring(1) : replaceText, start);

		// Inicio Especial - Eliminar nueva línea y espacio
		if (replaceText.indexOf("\n ")>0)
			replaceText = replaceText.replace("\n ", "\n");
		// Fin Especial - Eliminar nueva línea y espacio
		return new PatternResult(replaceText, start, count);
	}
	
	/**
	 * Capitalises the first letter at the start of the text or of a line, or when the nearest
	 * non-space character before start is a capitalisation marker. Also capitalises the first
	 * letter after each marker inside word. A blank word is returned untouched.
	 */
	@SuppressLint("DefaultLocale")
	public String aplicarMayusculas(String texto, String word, int start) {
		int begin = 0;
		if (UtilExtra.trim(word).length()==0)
			return word;

		// Comprobar si lleva espacio al inicio
		if (word.startsWith(" ")) {
			begin = 1;
			// Comprobar si lleva una letra además del espacio
			if (word.length()<=1)
				return word;
			else
				word = UtilExtra.trimL(word);
		}
		char chars[] = word.toCharArray();
		// The three arrays are read with the same index, so they stay aligned only while case
		// conversion keeps the length.
		char charsUpper[] = word.toUpperCase().toCharArray();
		char charsLower[] = word.toLowerCase().toCharArray();

		if (	(start==0 || (start>0 && texto.charAt(start-1)=='\n') ) && 
				UtilExtra.isLetter(chars[0])) 
			chars[0] = charsUpper[0];
		if (UtilExtra.isLetter(charsLower[0]) && start>0) {
			// Comprobar mayúsculas por patrón
			for (int z=start-1; z>=0; z--) {
				if (texto.charAt(z)!=' ') {
					if (mPatronesMayuscula.indexOf(texto.charAt(z))>=0)
						chars[0] = charsUpper[0];
					break;
				}
			}
		}
		for(int i=0; i < chars.length; i++) {
			if (mPatronesMayuscula.indexOf(chars[i])>=0) {
				// Detectado carácter que lleva mayúscula - Detect. patrón mayúscula
				// Buscar la siguiente letra
				for(int j=i; j < chars.length; j++) {
					if (UtilExtra.isLetter(charsLower[j])) {
						chars[j] = charsUpper[j];
						// Jumping to j means one marker capitalises only the next letter, e.g. ".
						// a b" becomes ". A b".
						i = j;
						break;
					}
				}
			}
		}
		if (begin==1)
			word = " "+new String(chars);
		else
			word = new String(chars);
		if ((start==0 || (start>0 && texto.charAt(start-1)=='\n')) 
				&& word.charAt(0)==' ' && word.length()>1)
			// Borrar espacio al comienzo
			return UtilExtra.trimL(word);
		else
			return word;
	}
	
	/**
	 * Reemplazar el patrón del array que coincida, sin tener en cuenta mayúsculas
	 * o minúsculas.
	 * Condiciones para aplicar el reemplazo:
	 * 1) El patrón no se encuentra entre letras (ejemplo - casas: "as")
	 * @param word
	 * @param patrones
	 * @return String con los reemplazos, o el texto original si no hubo ninguno
	 */
	@SuppressLint("DefaultLocale")
	private String ReemplazarPatron(String word, ArrayList<Word> patrones) {
		// Two passes: first the Word patterns passed in, then the resource pairs. Later patterns
		// see the text already changed by earlier ones.
		boolean changed = false;
		String original = word;
		// Añadir espacios para poder buscar el patrón solo
		word = " "+UtilExtra.trim(word)+" ";
		
		String lowerWord = word.toLowerCase();
		for (Word aPatron : patrones) {
			// Comprobar si existe el patrón
			String aMinPatron = aPatron.getPatron().toLowerCase();
			boolean reemplazado = lowerWord.indexOf(" "+aMinPatron+" ") >= 0;
			// Comprobar si el patrón está entre letras
			if (!reemplazado) {
				boolean encontrado = false;
				char[] arreglo = lowerWord.toCharArray();
				int pos = lowerWord.indexOf(aMinPatron);
				if (pos == -1)
					continue;
				do {
					int fin = pos + aMinPatron.length();
					boolean comienzo = pos == 0;
					if (!comienzo)
						// El patrón está entre letras
						comienzo = !UtilExtra.isLetter(arreglo[pos - 1]);
					boolean end = (fin) >= arreglo.length;
					if (!end)
						// El patrón está entre letras
						end = !UtilExtra.isLetter(arreglo[fin]);
					// El patrón lo cogemos si no están pegadas las letras
					if (comienzo && end) {
						encontrado = true;
						break;
					}
					// Buscar siguiente ocurrencia
					pos = lowerWord.indexOf(aMinPatron, fin);
				} while (pos != -1);
				reemplazado = encontrado;
			}
			if (reemplazado) {
				// Cambios al patrón
				word = UtilExtra.replacePattern(word, 
						" "+aMinPatron+" ", " "+aPatron.getReemplazo()+" ");
				changed = true;
			}
		}
		
		// Comprobar el patrón con el texto en lowercase(input original)
		word = " "+UtilExtra.trim(word)+" ";
		lowerWord = word.toLowerCase();
		for(int i=0;i<mPatrones.length;i++) {
			boolean reemplazado = (lowerWord.indexOf(mPatrones[i].toString()) >= 0);
			if (!reemplazado) {
				boolean encontrado = false;
				char[] arreglo = lowerWord.toCharArray();
				String sPatron = UtilExtra.trim(mPatrones[i].toString());
				int pos = lowerWord.indexOf(sPatron);
				if (pos == -1)
					continue;
				do {
					int fin = pos+sPatron.length();
					boolean comienzo=pos==0;
					if (!comienzo)
						// El patrón está entre letras
						comienzo = !UtilExtra.isLetter(arreglo[pos-1]);
					boolean end=fin>=arreglo.length;
					if (!end)
						// El patrón está entre letras
						end = !UtilExtra.isLetter(arreglo[fin]);
					// El patrón lo cogemos si no están pegadas las letras
					if (comienzo && end) {
						encontrado = true;
						break;
					}
					pos = lowerWord.indexOf(sPatron, fin);
				} while (pos != -1);
				reemplazado = encontrado;
			}
			if (reemplazado) {
				// Cambios al patrón
				word = UtilExtra.replacePattern(word, 
						mPatrones[i], mPatronesReemplazos[i]);
				changed = true;
			}
		}
		// Returning the untouched input lets the caller detect "no match" by comparing the
		// strings.
		if (changed)
			return word;
		else
			return original;
	}

	private void fillPatrones(){
		mPatrones = mContext.getResources().getTextArray(R.array.patrones);
		mPatronesReemplazos = mContext.getResources().getTextArray(R.array.patrones_reemplazos);
		CharSequence[] pMayusculas = mContext.getResources().getTextArray(R.array.patrones_mayuscula);
		
		// Normalise before deriving the character sets below, so those sets match the normalised
		// patterns.
		mPatrones = UtilExtra.normalizePattern(mPatrones);
		mPatronesReemplazos = UtilExtra.normalizePattern(mPatronesReemplazos);
		pMayusculas = UtilExtra.normalizePattern(pMayusculas);

		mMinPatron = getMinPatron(mPatrones);
		mPatronesL = getPatronesL(mPatronesReemplazos);
		mPatronesR = getPatronesR(mPatronesReemplazos);
		// The markers are joined into one string, so each character counts as a marker on its own.
		for (CharSequence pMayusculas1 : pMayusculas) {
			mPatronesMayuscula = mPatronesMayuscula + pMayusculas1.toString();
		}
	}
	
	public int getMinPatron() {
		return mMinPatron;
	}
	
	/**
	 * Longitud del patrón más corto.
	 * @param patrones
	 * @return int
	 */
	private int getMinPatron(CharSequence[] patrones) {
		// An empty array yields 999999.
		int minimo = 999999;
		for (CharSequence patron1 : patrones) {
			if (patron1.length() < minimo)
				minimo = patron1.length();
		}
		return minimo;
	}
	
	/**
	 * Primeros caracteres de los reemplazos que no empiezan por espacio
	 * @param patrones
	 * @return String
	 */
	private String getPatronesL(CharSequence[] patrones) {
		String texto = "";
		for(int i=0;i<patrones.length;i++) {
			// charAt(0) throws on an empty entry, so every replacement must have at least one
			// character.
			if (patrones[i].charAt(0)==' ')
				continue;
			texto += patrones[i].charAt(0);
		}
		return texto;
	}
	
	/**
	 * Últimos caracteres de los reemplazos que no terminan en espacio
	 * @param patrones
	 * @return String
	 */
	private String getPatronesR(CharSequence[] patrones) {
		String texto = "";			
		for(int i=0;i<patrones.length;i++) {
			// An empty entry makes the index -1 and throws here.
			if (patrones[i].charAt(patrones[i].length()-1)==' ')
				continue;
			texto += patrones[i].charAt(patrones[i].length()-1);
		}
		return texto;
	}
	
	/**
	 * PatternResult is an inner, non-static class, so creating one needs an instance of this
	 * class.
	 */
	public PatternResult getNewPatternResult(String source, int start, int count) {
		return new PatternResult(source, start, count);
	}
	
	public class PatternResult {
		private String source;
		private int start;
		private int count;
		
		public PatternResult(String source, int start, int count) {
			this.source = source;
			this.start = start;
			this.count = count;
		}

		public int getStart() {
			return start;
		}

		public int getCount() {
			return count;
		}
		
		/**
		 * The end is exclusive: start 4, count 3 gives 7.
		 */
		public int getEnd() {
			return start+count;
		}

		public String getSource() {
			return source;
		}
	}
}
