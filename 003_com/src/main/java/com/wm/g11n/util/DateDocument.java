package com.wm.g11n.util;

import com.wm.g11n.text.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A Swing text document holding a Date and its locale-formatted text. performFormat writes the
 * value into the text, and validateDocument parses the text back into the value.
 */
public class DateDocument extends PlainDocument {
   
   private Date value;
   private Locale documentLocale;
   private boolean documentShowsTime;
   
   public DateDocument(Locale locale) {
      super();
      
      if (locale == null) {
         locale = Locale.getDefault(); // always get a locale
      }
      // The locale is rebuilt from language, country and variant only, so any script or extensions
      // are dropped.
      this.documentLocale = new Locale(locale.getLanguage(),locale.getCountry(),
            locale.getVariant());
      // The value starts as the current date, but the text stays empty until a format runs. The
      // first getValue fills it in.
      this.value = new Date();
      this.documentShowsTime = false;
      
   }

   /**
    * Creates a new DateDocument and specifies if the document should be
    * formatted showing a date alone or a date and a time.
    * 
    * @param locale The locale used to format the date
    * @param documentShowsTime A boolean indicating that the document should 
    * show a date and a time.
    */
   public DateDocument(Locale locale, boolean documentShowsTime) {
      
      this(locale);
      this.documentShowsTime = documentShowsTime;
   }
   
   /** 
    * Gets the locale that is used to format the date in the document.
    * 
    * @return The locale used to format the date in the document.
    */
   public Locale getLocale() {
      
      return this.documentLocale;
   }
   
   /**
    * Gets a boolean indicating wether the document should be formatted showing
    * a date and a time (<code>true</code>) or not (<code>false</code>).
    * 
    * @return the documentShowsTime
    */
   public boolean getDocumentShowsTime() {
   
      return documentShowsTime;
   }

   /**
    * Sets indicating wether the document should be formatted showing
    * a date and a time (<code>true</code>) or not (<code>false</code>).
    * 
    * @param documentShowsTime the documentShowsTime to set
    */
   public void setDocumentShowsTime(boolean documentShowsTime) {
   
      this.documentShowsTime = documentShowsTime;
      this.performFormat();
   }

   /** 
    * Causes the document to format its content according to the locale.
    * Does nothing while the document has no value.
    */
   protected void performFormat() {
      try {
         if (this.value == null) {
            return;  
         }
         // Removing and reinserting replaces the whole text, and each step fires its own document
         // event.
         this.remove(0, this.getLength());
       AttributeSet attr = this.getAttributeContext().getEmptySet();
         this.insertString(0,
               DateUtils.getLocalizedStringUsingPattern(this.value, 
                     this.documentLocale, 
                     DateUtils.calculateDatePattern(this.documentLocale, 
                           this.documentShowsTime)), 
               attr);
      } catch (BadLocationException e) {
         e.printStackTrace();// Unlikely to happen
      } catch (IllegalStateException e) {
         // ignored
      }
   }

   /**
    * Sets the document locale
    * 
    * @param locale The locale to be set in the document
    */
   public void setLocale(Locale locale) {
      
      if (locale == null) {
         // A null locale becomes the empty locale here, while the constructor uses the default
         // locale instead.
         locale = new Locale("","");
      }
      this.documentLocale = (Locale)locale.clone();
      if (this.value != null) {
         performFormat();
      }
   }
   
   /** 
    * Changes the value of the document's date.
    * If the date is <b>null</b>, the document's date value is 
    * set to <b>null</b> and the content is left as it is. Otherwise calls
    * performFormat to adapt the content of the document to the supplied date.
    *  
    * @param date The value that has to be set in the document.
    */
   public void setValue(Date date) {
      
      // Clearing the value clears the text too, so a later validateDocument finds nothing to
      // parse.
      if(date == null) {
         this.value = null;
         try {
            this.remove(0, this.getLength());
         } catch(BadLocationException ble) {
            ble.printStackTrace();
         }
         return;
      }
      // The date is copied, so later changes to the caller's Date do not alter the document.
      this.value = new Date(date.getTime());
      this.performFormat();
   }
   
   /** 
    * This method is used to know what was the date that was used 
    * to format the document's content.
    * This method first calls the validate, this causes the value of the date 
    * to be revalidated if the content of the document was modified.
    *  
    * @return The date that was used to format the content of the document; 
    * If the date is not a valid date this method returns <b>null</b>.
    *  
    */
   public Date getValue() {
      
      // Reading the value parses and reformats the text, so the document can change and fire
      // events.
      this.validateDocument();
      return this.value;
   }
   
   /**
    * Parses the content of the document with the document locale and
    * updates the date value from it. If the content is not empty and can
    * not be parsed, the value is set to null. Afterwards the content is
    * formatted again.
    */
   public void validateDocument() {
      
      Date newDate;
      String newValue;
      int docLength = this.getLength();
      // Empty text with a value present restores the text from the value, rather than clearing the
      // value.
      if ( 0 == docLength && this.value != null) {
         this.performFormat();
         return;
      }
      try {
         newValue = this.getText(0, docLength);
      } catch (BadLocationException e) {
         this.value = null;
         return;
      }
      // Parse the text of the document with the format currently applied.
      if (this.documentShowsTime) {
         try {
            newDate = DateUtils.getDateTimeFromString(newValue, 
                  this.documentLocale); 
         } catch (ParseException e) {
            newDate = null;
         }
      } else {
         try {
            newDate = DateUtils.getDateFromString(newValue, 
                  this.documentLocale); 
         } catch (ParseException e) {
            newDate = null;
         }
      }
      
      // A parsed date replaces the value only when it differs. Text that is not empty but cannot
      // be parsed clears the value, and an equal date keeps it.
      if ((newDate != null) && (this.value == null)) {
         // the previous value is null, so take the value from the content
         this.value = new Date(newDate.getTime());
      } else if ((newDate != null) && (newDate.compareTo(this.value) != 0)) {
         // the previous value was different, so we set our value with the 
         // date obtained.
         this.value = new Date(newDate.getTime());
      } else if ((newDate == null) && (docLength > 0)) {
         // the content is not empty but could not be parsed,
         // so the value becomes null
         this.value = null;
      } 
      // Finally reformat so the content matches the value.
      this.performFormat();
   }

}
