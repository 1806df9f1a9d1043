/*
 * Stores a setting's yes/no value as a comparable, serializable object that reads and writes the
 * text "Yes" and "No". The valueOf factories hand out two shared instances, while equals and
 * hashCode go by the stored boolean. Copies made by deserialization are new objects, so comparing
 * by value lets them still match.
 */
package de.welvavan.zeta2mobile.settings;

import de.welvavan.zeta2mobile.connect.Method;

import java.io.Serializable;

class Logical implements Serializable, Comparable<Logical> {

   private static final String NO = "No";

   private static final String YES = "Yes";

   /**
    * These two shared instances are returned by both valueOf methods; apart from deserialization,
    * nothing else creates instances, since the constructor is private.
    */
   private static Logical FALSE = new Logical(false);

   private static Logical TRUE = new Logical(true);

   private boolean value;

   private Logical(boolean value) {
      Method.begin(value);
      try {
         this.value = value;
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   private static boolean parseLogical(String logical) {
      Method.begin(logical);
      try {
         // Compares case-insensitively: "yes" or "YES" give true, while null, "No" and any other
         // text give false.
         return Method.end(logical != null && YES.toUpperCase().equals(logical.toUpperCase()));
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   static Logical valueOf(String logical) {
      Method.begin(logical);
      try {
         return Method.end(parseLogical(logical) ? TRUE : FALSE);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   static Logical valueOf(boolean logical) {
      Method.begin();
      try {
         return Method.end(logical ? TRUE : FALSE);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   boolean booleanValue() {
      Method.begin();
      try {
         return Method.end(value);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public int compareTo(Logical other) {
      Method.begin(other);
      try {
         // Orders false before true, as Boolean does; a null other throws NullPointerException.
         return Method.end(Boolean.valueOf(value).compareTo(Boolean.valueOf(other.value)));
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public boolean equals(Object other) {
      Method.begin(other);
      try {
         if (this == other) {
            return Method.end(true);
         }
         if (other == null) {
            return Method.end(false);
         }
         if (!(other instanceof Logical)) {
            return Method.end(false);
         }
         Logical that = (Logical) other;
         if (value != that.value) {
            return Method.end(false);
         }
         return Method.end(true);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public int hashCode() {
      Method.begin();
      try {
         final int prime = 31;
         int result = 1;
         // Gives 31 + 1231 = 1262 for true and 31 + 1237 = 1268 for false.
         result = prime * result + (value ? 1231 : 1237);  // ... as Java API does ;)
         return Method.end(result);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public String toString() {
      Method.begin();
      try {
         // The text round-trips through valueOf(String), since "Yes" parses back to TRUE and "No"
         // to FALSE.
         return Method.end(value ? YES : NO);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

}
