/*
 * A Map kept in two parallel arrays: hashes, sorted ascending, and keysAndValues, with the key of
 * entry i at 2i and its value at 2i+1. Lookups binary-search the hash and then scan neighbours
 * with the same hash, while put and removeAt shift both arrays so the order holds. Array pairs of
 * capacity 4 and 8 are recycled through two static pools under the class lock. Each pool is a
 * chain threaded through element 0 of the object array, with the hash array in element 1. The map
 * itself is not synchronized; a count change noticed during a resize or shift is thrown as
 * ConcurrentModificationException.
 */
package unnamed;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Set;

public final class SmallArrayMap implements Map {
   /**
    * Head of the pool of capacity-4 pairs; recycleArrays adds at most 10 and allocate takes from
    * the head.
    */
   public static Object[] pool4;
   public static int pool4Size;
   public static Object[] pool8;
   public static int pool8Size;
   /**
    * Only the first count hashes and the first 2*count object slots hold entries.
    */
   public int count;
   /**
    * Kept sorted so binarySearchHashes works, with entries of equal hash sitting next to each
    * other.
    */
   public int[] hashes = VpnHelper.EMPTY_INTS;
   public Object[] keysAndValues = VpnHelper.EMPTY_OBJECTS;
   /**
    * Created on the first view request; it caches the entry, key and value views, so each method
    * returns the same view object every time.
    */
   public PairTable views;

   /**
    * Returns the index of some slot holding hash, not necessarily the first, or the bitwise
    * complement of the insertion point. For hashes [3, 7, 9] and hash 8, low ends at 2 and the
    * result is ~2, which is -3.
    */
   public static int binarySearchHashes(int[] hashes, int size, int hash) {
      int high = size - 1;
      int low = 0;

      while(low <= high) {
         // Addition binds tighter than >>>, so the sum is shifted unsigned and cannot turn
         // negative on overflow.
         int mid = low + high >>> 1;
         int value;

         try {
            value = hashes[mid];
         } catch (ArrayIndexOutOfBoundsException e) {
            // An index past the array end means the array shrank during the search, so it is
            // reported as concurrent modification.
            throw new ConcurrentModificationException();
         }

         if (value < hash) {
            low = mid + 1;
         } else {
            if (value <= hash) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   // Keeps arrays of size 4 and 8 in small shared pools for reuse.
   public static void recycleArrays(int[] hashes, Object[] array, int size) {
      // Only arrays whose hash array is exactly 4 or 8 long are pooled, and each pool holds at
      // most 10; anything else is left for the garbage collector.
      if (hashes.length == 8) {
         synchronized(SmallArrayMap.class) {
            if (pool8Size < 10) {
               array[0] = pool8;
               array[1] = hashes;

               // Slots 2 up to 2*size-1 are cleared so pooled arrays keep no keys or values, while
               // slots 0 and 1 now hold the chain link and the hash array. With size 3, slots 5
               // down to 2 are cleared.
               for(int i = (size << 1) - 1; i >= 2; --i) {
                  array[i] = null;
               }

               pool8 = array;
               ++pool8Size;
            }
         }
      } else if (hashes.length == 4) {
         synchronized(SmallArrayMap.class) {
            if (pool4Size < 10) {
               array[0] = pool4;
               array[1] = hashes;

               for(int i = (size << 1) - 1; i >= 2; --i) {
                  array[i] = null;
               }

               pool4 = array;
               ++pool4Size;
            }
         }
      }
   }

   public final void allocate(int size) {
      if (size == 8) {
         synchronized(SmallArrayMap.class) {
            Object[] cached = pool8;
            if (cached != null) {
               this.keysAndValues = cached;
               pool8 = (Object[])cached[0];
               this.hashes = (int[])cached[1];
               // The chain link and the hash array reference are cleared so the taken array starts
               // empty.
               cached[1] = null;
               cached[0] = null;
               --pool8Size;
               return;
            }
         }
      } else if (size == 4) {
         synchronized(SmallArrayMap.class) {
            Object[] cached = pool4;
            if (cached != null) {
               this.keysAndValues = cached;
               pool4 = (Object[])cached[0];
               this.hashes = (int[])cached[1];
               cached[1] = null;
               cached[0] = null;
               --pool4Size;
               return;
            }
         }
      }

      // Other sizes, or an empty pool, get fresh arrays; the caller copies and recycles the
      // previous ones.
      this.hashes = new int[size];
      this.keysAndValues = new Object[size << 1];
   }

   @Override
   public final void clear() {
      int oldCount = this.count;
      if (oldCount > 0) {
         int[] oldHashes = this.hashes;
         Object[] oldArray = this.keysAndValues;
         // The fields are switched to empty arrays before recycling, so the map never keeps a
         // reference to an array now in a pool.
         this.hashes = VpnHelper.EMPTY_INTS;
         this.keysAndValues = VpnHelper.EMPTY_OBJECTS;
         this.count = 0;
         recycleArrays(oldHashes, oldArray, oldCount);
      }

      // A count above zero here means another thread added an entry during the clear.
      if (this.count > 0) {
         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final boolean containsKey(Object key) {
      return this.indexOfKey(key) >= 0;
   }

   @Override
   public final boolean containsValue(Object value) {
      return this.indexOfValue(value) >= 0;
   }

   /**
    * Finds the exact slot for key among entries sharing its hash. Binary search can land anywhere
    * in a run of equal hashes, so the run is scanned right and then left. When the key is absent
    * the result is ~end, end being just past the run, so a new key goes after its collisions. For
    * hashes [5, 5, 9] and a missing key of hash 5, the search hits 1, the right scan stops at 2,
    * index 0 is checked and ~2 is returned.
    */
   public final int indexOfHashAndKey(int hash, Object key) {
      int size = this.count;
      if (size == 0) {
         return -1;
      } else {
         int index = binarySearchHashes(this.hashes, size, hash);
         // A negative search result is already the insertion point and is returned unchanged.
         if (index < 0 || key.equals(this.keysAndValues[index << 1])) {
            return index;
         } else {
            int end;
            for(end = index + 1; end < size && this.hashes[end] == hash; ++end) {
               if (key.equals(this.keysAndValues[end << 1])) {
                  return end;
               }
            }

            for(index -= 1; index >= 0 && this.hashes[index] == hash; --index) {
               if (key.equals(this.keysAndValues[index << 1])) {
                  return index;
               }
            }

            return ~end;
         }
      }
   }

   public final int indexOfKey(Object key) {
      // A null key is stored with hash 0 and found by identity, since equals cannot be called on
      // it.
      return key == null ? this.indexOfNullKey() : this.indexOfHashAndKey(key.hashCode(), key);
   }

   @Override
   public final Set entrySet() {
      PairTable table = this.views;
      if (table == null) {
         table = new PairTable(this);
         this.views = table;
      }

      // The entry view is built with mode 0 and cached, so every call returns the same object.
      MapSetView view = table.primary;
      if (view == null) {
         view = new MapSetView(table, (byte)0);
         table.primary = view;
      }

      return view;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other instanceof SmallArrayMap) {
         SmallArrayMap map = (SmallArrayMap)other;
         if (this.count != map.count) {
            return false;
         }

         // Each entry is looked up in the other map, and a null value also needs containsKey to
         // tell a null mapping from an absent key. A map that throws NullPointerException or
         // ClassCastException for a key counts as unequal.
         try {
            for(int i = 0; i < this.count; ++i) {
               Object[] array = this.keysAndValues;
               int slot = i << 1;
               Object key = array[slot];
               Object value = array[slot + 1];
               Object otherValue = map.get(key);
               if (value == null) {
                  if (otherValue != null || !map.containsKey(key)) {
                     return false;
                  }
               } else if (!value.equals(otherValue)) {
                  return false;
               }
            }

            return true;
         } catch (NullPointerException | ClassCastException e) {
            return false;
         }
      } else if (other instanceof Map) {
         Map map = (Map)other;
         if (this.count != map.size()) {
            return false;
         }

         try {
            for(int i = 0; i < this.count; ++i) {
               Object[] array = this.keysAndValues;
               int slot = i << 1;
               Object key = array[slot];
               Object value = array[slot + 1];
               Object otherValue = map.get(key);
               if (value == null) {
                  if (otherValue != null || !map.containsKey(key)) {
                     return false;
                  }
               } else if (!value.equals(otherValue)) {
                  return false;
               }
            }

            return true;
         } catch (NullPointerException | ClassCastException e) {
            return false;
         }
      }

      return false;
   }

   @Override
   public final Object get(Object key) {
      int index = this.indexOfKey(key);
      return index >= 0 ? this.keysAndValues[(index << 1) + 1] : null;
   }

   @Override
   public final int hashCode() {
      // Sums key hash XOR value hash over all entries, using the stored hash (0 for a null key).
      // This matches how java.util.Map defines hashCode and does not depend on entry order.
      int[] hashes = this.hashes;
      Object[] array = this.keysAndValues;
      int size = this.count;
      int index = 0;
      int slot = 1;

      int result;
      for(result = 0; index < size; slot += 2) {
         Object value = array[slot];
         int hash = hashes[index];
         int valueHash;
         if (value == null) {
            valueHash = 0;
         } else {
            valueHash = value.hashCode();
         }

         result += valueHash ^ hash;
         ++index;
      }

      return result;
   }

   public final int indexOfNullKey() {
      int size = this.count;
      if (size == 0) {
         return -1;
      } else {
         // Same search as indexOfHashAndKey, with hash 0 and an identity test for null.
         int index = binarySearchHashes(this.hashes, size, 0);
         if (index < 0 || this.keysAndValues[index << 1] == null) {
            return index;
         } else {
            int end;
            for(end = index + 1; end < size && this.hashes[end] == 0; ++end) {
               if (this.keysAndValues[end << 1] == null) {
                  return end;
               }
            }

            for(index -= 1; index >= 0 && this.hashes[index] == 0; --index) {
               if (this.keysAndValues[index << 1] == null) {
                  return index;
               }
            }

            return ~end;
         }
      }
   }

   @Override
   public final boolean isEmpty() {
      return this.count <= 0;
   }

   @Override
   public final Set keySet() {
      PairTable table = this.views;
      if (table == null) {
         table = new PairTable(this);
         this.views = table;
      }

      // The key view is built with mode 1 and cached alongside the entry view.
      MapSetView view = table.secondary;
      if (view == null) {
         view = new MapSetView(table, (byte)1);
         table.secondary = view;
      }

      return view;
   }

   public final int indexOfValue(Object value) {
      // A linear scan of the odd value slots that returns the first match; slot >> 1 turns a slot
      // back into an entry index, so slot 5 gives entry 2.
      int end = this.count * 2;
      Object[] array = this.keysAndValues;
      if (value == null) {
         for(int slot = 1; slot < end; slot += 2) {
            if (array[slot] == null) {
               return slot >> 1;
            }
         }
      } else {
         for(int slot = 1; slot < end; slot += 2) {
            if (value.equals(array[slot])) {
               return slot >> 1;
            }
         }
      }

      return -1;
   }

   @Override
   public final Object put(Object key, Object value) {
      int oldCount = this.count;
      int index;
      int hash;
      if (key == null) {
         index = this.indexOfNullKey();
         hash = 0;
      } else {
         hash = key.hashCode();
         index = this.indexOfHashAndKey(hash, key);
      }

      // An existing key keeps its position; only the value is replaced and the old one returned.
      if (index >= 0) {
         int slot = (index << 1) + 1;
         Object[] array = this.keysAndValues;
         Object old = array[slot];
         array[slot] = value;
         return old;
      }

      // The complement of a failed search gives the insertion point.
      int insertAt = ~index;
      int[] oldHashes = this.hashes;
      if (oldCount >= oldHashes.length) {
         // Under 4 entries the capacity becomes 4, 4 to 7 entries give 8, and 8 or more grow by
         // half, so 12 entries give 18.
         int newSize = 8;
         if (oldCount >= 8) {
            newSize = oldCount + (oldCount >> 1);
         } else if (oldCount < 4) {
            newSize = 4;
         }

         Object[] oldArray = this.keysAndValues;
         this.allocate(newSize);
         // allocate can block on the pool lock, so a count changed meanwhile means another thread
         // modified the map.
         if (oldCount != this.count) {
            throw new ConcurrentModificationException();
         }

         int[] newHashes = this.hashes;
         if (newHashes.length > 0) {
            // The old arrays are full here, so copying their whole length moves every entry before
            // they go back to the pool.
            System.arraycopy(oldHashes, 0, newHashes, 0, oldHashes.length);
            System.arraycopy(oldArray, 0, this.keysAndValues, 0, oldArray.length);
         }

         recycleArrays(oldHashes, oldArray, oldCount);
      }

      if (insertAt < oldCount) {
         int[] hashes = this.hashes;
         // Entries from insertAt onward move one place right to open a gap, keeping hashes sorted;
         // in the object array that is two slots per entry.
         System.arraycopy(hashes, insertAt, hashes, insertAt + 1, oldCount - insertAt);
         Object[] array = this.keysAndValues;
         System.arraycopy(array, insertAt << 1, array, insertAt + 1 << 1, this.count - insertAt << 1);
      }

      int currentCount = this.count;
      // The new entry is written only if the count is unchanged and the gap is inside the array;
      // otherwise concurrent modification is thrown.
      if (oldCount == currentCount) {
         int[] hashes = this.hashes;
         if (insertAt < hashes.length) {
            hashes[insertAt] = hash;
            Object[] array = this.keysAndValues;
            int slot = insertAt << 1;
            array[slot] = key;
            array[slot + 1] = value;
            this.count = currentCount + 1;
            return null;
         }
      }

      throw new ConcurrentModificationException();
   }

   @Override
   public final void putAll(Map map) {
      // Capacity is raised once to the combined size so the puts below do not resize repeatedly.
      // When keys overlap it ends up larger than needed, and a combined size other than 4 or 8
      // never comes from the pool.
      int required = this.count + map.size();
      int oldCount = this.count;
      int[] oldHashes = this.hashes;
      if (oldHashes.length < required) {
         Object[] oldArray = this.keysAndValues;
         this.allocate(required);
         // Only the live entries are copied into the new arrays.
         if (this.count > 0) {
            System.arraycopy(oldHashes, 0, this.hashes, 0, oldCount);
            System.arraycopy(oldArray, 0, this.keysAndValues, 0, oldCount << 1);
         }

         recycleArrays(oldHashes, oldArray, oldCount);
      }

      if (this.count != oldCount) {
         throw new ConcurrentModificationException();
      }

      // Entries go through put one by one, so the sort order holds and existing keys are
      // overwritten.
      for(Object item : map.entrySet()) {
         Map.Entry entry = (Map.Entry)item;
         this.put(entry.getKey(), entry.getValue());
      }
   }

   @Override
   public final Object remove(Object key) {
      int index = this.indexOfKey(key);
      return index >= 0 ? this.removeAt(index) : null;
   }

   public final Object removeAt(int index) {
      Object[] oldArray = this.keysAndValues;
      int slot = index << 1;
      Object old = oldArray[slot + 1];
      int oldCount = this.count;
      int[] oldHashes = this.hashes;
      int newCount = 0;
      // Removing the last entry hands the arrays back to the pool and leaves empty ones.
      if (oldCount <= 1) {
         recycleArrays(oldHashes, oldArray, oldCount);
         this.hashes = VpnHelper.EMPTY_INTS;
         this.keysAndValues = VpnHelper.EMPTY_OBJECTS;
      } else {
         newCount = oldCount - 1;
         // Shrinks only when capacity is above 8 and under a third is used. The new capacity comes
         // from the count before removal, so 12 entries in 40 slots move into 18, and 7 entries
         // move into 8.
         if (oldHashes.length > 8 && oldCount < oldHashes.length / 3) {
            // Shrink the backing arrays when they are mostly unused.
            this.allocate(oldCount > 8 ? oldCount + (oldCount >> 1) : 8);
            if (oldCount != this.count) {
               throw new ConcurrentModificationException();
            }

            // Entries before the removed index are copied as they are, then those after it are
            // copied one place left, leaving the removed entry out.
            if (index > 0) {
               System.arraycopy(oldHashes, 0, this.hashes, 0, index);
               System.arraycopy(oldArray, 0, this.keysAndValues, 0, slot);
            }

            if (index < newCount) {
               int moved = newCount - index;
               System.arraycopy(oldHashes, index + 1, this.hashes, index, moved);
               System.arraycopy(oldArray, index + 1 << 1, this.keysAndValues, slot, moved << 1);
            }
         } else {
            // Without a resize the tail shifts left in place, and the freed last pair is nulled so
            // it holds no references.
            if (index < newCount) {
               int moved = newCount - index;
               System.arraycopy(oldHashes, index + 1, oldHashes, index, moved);
               Object[] array = this.keysAndValues;
               System.arraycopy(array, index + 1 << 1, array, slot, moved << 1);
            }

            Object[] array = this.keysAndValues;
            int last = newCount << 1;
            array[last] = null;
            array[last + 1] = null;
         }
      }

      // The count is compared once more before it is lowered, catching changes from another
      // thread.
      if (oldCount != this.count) {
         throw new ConcurrentModificationException();
      } else {
         this.count = newCount;
         return old;
      }
   }

   @Override
   public final int size() {
      return this.count;
   }

   @Override
   public final String toString() {
      String result;
      if (this.isEmpty()) {
         result = "{}";
      } else {
         // The initial capacity is estimated at 28 characters per entry.
         StringBuilder builder = new StringBuilder(this.count * 28);
         builder.append('{');

         for(int i = 0; i < this.count; ++i) {
            if (i > 0) {
               builder.append(", ");
            }

            Object item = this.keysAndValues[i << 1];
            // A map holding itself prints "(this Map)" instead of recursing into its own toString.
            if (item != this) {
               builder.append(item);
            } else {
               builder.append("(this Map)");
            }

            builder.append('=');
            item = this.keysAndValues[(i << 1) + 1];
            if (item != this) {
               builder.append(item);
            } else {
               builder.append("(this Map)");
            }
         }

         builder.append('}');
         result = builder.toString();
      }

      return result;
   }

   @Override
   public final Collection values() {
      PairTable table = this.views;
      if (table == null) {
         table = new PairTable(this);
         this.views = table;
      }

      // The value view is a separate EntryCursor, cached like the set views.
      EntryCursor view = table.extra;
      if (view == null) {
         view = new EntryCursor(table);
         table.extra = view;
      }

      return view;
   }
}
