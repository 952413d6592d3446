/*
 * Keeps a static list of registered Allocables so cleanUp can free them together; the shown
 * constructors call add, their free() calls remove, and a flag blocks removal while cleanUp
 * iterates.
 */
package mpi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A central pool where all Allocables are gathered so that they can be freed
 * together.
 */
public class AllocablePool {

   private static List<Allocable> allocables = new LinkedList<Allocable>();
   private static boolean cleanUpRunning = false;
   
   public static void add(Allocable allocable) {
      allocables.add(allocable);
   }
   
   public static void remove(Allocable allocable) {
      // free() calls back into remove, so removing during cleanUp's loop would change the list
      // under its iterator and throw ConcurrentModificationException.
      if(!cleanUpRunning)
         allocables.remove(allocable);
   }
   
   public static void cleanUp() {
      cleanUpRunning = true;
      for (Iterator<Allocable> iterator = allocables.listIterator(); iterator
            .hasNext();) {
         Allocable allocable = iterator.next();
         allocable.free();
      }
      cleanUpRunning = false;
      // Entries stay in the list during the loop, so clearing afterwards empties it.
      allocables.clear();
   }
   
}
