package kd.bos.id;

import java.util.Arrays;
import java.util.Date;

/**
 * Starts the ID service as the platform does, from the settings, and prints what it gives.
 * Arguments: tenant, table and count of the int ids.
 */
public final class IDServiceExample {

    public static void main(String[] args) {
        IDService ids = IDServiceClient.createIDService();
        try {
            for (long id : ids.genLongIds(3)) {
                System.out.println("long id " + id + " created " + ids.getCreateTime(id));
            }
            IDRange today = ids.getIDRangeOfDay(new Date());
            System.out.println("today's long ids " + today.getFirst() + " - " + today.getLast());
            System.out.println("int ids " + Arrays.toString(ids.genIntIds(args[0], args[1], Integer.parseInt(args[2]))));
            System.out.println(ids.getStatus());
        } finally {
            IDServiceClient.close(ids);
        }
    }
}
