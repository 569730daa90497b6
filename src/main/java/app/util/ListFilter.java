package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListFilter<E> {
   /**
    * Returns the matches in list order. With preserve false, they are also removed from list in
    * place, so list must be modifiable.
    */
   public <T> List filter(List<T> list, Predicate predicate, E detail, boolean preserve) {
      List newList = new ArrayList();
      // Without preserve, matches are removed from a copy that then replaces the list's contents
      List<T> workList = preserve ? list : new CopyOnWriteArrayList<T>(list);

      for (T element : workList) {
         if (predicate.test(element, detail)) {
            if (preserve) {
               newList.add(element);
            } else {
               newList.add(element);
               // Removing during the loop does not throw, because the copy-on-write iterator walks
               // a snapshot. remove drops only the first equal element.
               workList.remove(element);
            }
         }
      }

      if (!preserve) {
         list.clear();
         list.addAll(workList);
      }

      return newList;
   }
}
