package pt.unl.fct.di.novasys.sumo.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A multi-producer multi-consumer concurrency engine using a blocking queue.
 *
 * @param <T> The type of data being processed.
 */
public class ConcurrencyEngine<T> {

    /**
     * A default Supplier that produces a "__STOP__" poison pill.
     * This can be used when the data type T is String.
     */
    public static final Supplier<String> STRING_POISON_PILL_SUPPLIER = () -> "__STOP__";

    /**
     * The timeout duration to wait for the consumer threads to terminate.
     */
    private static final int CONSUMER_TERMINATION_TIMEOUT = 10;

    private final int numConsumers;
    private final BlockingQueue<T> queue;
    private final ExecutorService consumerPool;
    private final Supplier<T> poisonPillSupplier;

    /**
     * Constructs the engine with specified configuration.
     *
     * @param numConsumers      The number of consumer threads.
     * @param queueCapacity     The maximum capacity of the blocking queue.
     * @param poisonPillSupplier A supplier function to create the termination signal.
     */
    public ConcurrencyEngine(int numConsumers, int queueCapacity, Supplier<T> poisonPillSupplier) {
        this.numConsumers = numConsumers;
        // Bounded queue: put blocks once queueCapacity items are waiting. Capacity and
        // numConsumers must each be at least 1, or these constructors throw
        // IllegalArgumentException.
        this.queue = new LinkedBlockingQueue<>(queueCapacity);
        this.consumerPool = Executors.newFixedThreadPool(numConsumers);
        this.poisonPillSupplier = poisonPillSupplier;
    }

    /**
     * Main method to demonstrate the engine's functionality.
     *
     * @param args Command-line arguments.
     */
    public static void main(String[] args) throws InterruptedException {
        // --- 1. Configure the Engine ---
        ConcurrencyEngine<String> engine = new ConcurrencyEngine<>(
                10, // numConsumers
                10000, // queueCapacity
                ConcurrencyEngine.STRING_POISON_PILL_SUPPLIER
        );

        // --- 2. Define Producer and Consumer Tasks ---
        // Producer task
        Runnable producer = () -> {
            try {
                // Demo rates: one message per 100 ms is 10 per second, while 10 consumers at 200
                // ms each handle up to 50 per second, so the queue stays short.
                for (int i = 1; i <= 100000; i++) {
                    String msg = "Message " + i;
                    System.out.println("Produced: " + msg);
                    engine.submit(msg);
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                System.err.println("Producer interrupted.");
            }
        };

        // Consumer task
        Consumer<String> consumer = msg -> {
            System.out.println("Consumed: " + msg + " by " + Thread.currentThread().getName());
            // Simulate work
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };

        // --- 3. Start the Engine ---
        engine.start(producer, consumer);
    }

    /**
     * Starts the producer and launches consumer threads.
     *
     * @param producerTask    The task that produces items and submits them.
     * @param consumerHandler The logic for how to process each item.
     */
    public void start(Runnable producerTask, Consumer<T> consumerHandler) throws InterruptedException {
        // Start consumer threads
        for (int i = 0; i < numConsumers; i++) {
            consumerPool.submit(() -> {
                try {
                    while (true) {
                        T item = queue.take(); // Blocks until an item is available

                        // Check if it's the termination signal using the supplied poison pill logic
                        if (item.equals(poisonPillSupplier.get())) {
                            // Pills are matched with equals against a fresh supplier value, so a
                            // real item equal to the pill also stops its consumer and is never
                            // handled.
                            break; // Termination
                        }
                        try {
                            consumerHandler.accept(item);
                        } catch (RuntimeException e) {
                            System.err.println("Consumer failed to handle an item: " + e);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends this consumer without handling the rest
                    // of the queue.
                    Thread.currentThread().interrupt();
                }
            });
        }

        // Start producer
        try {
            producerTask.run();
        } finally {
            // The interrupt flag is cleared so the pills can be queued, and restored afterwards
            boolean interrupted = Thread.interrupted();
            try {
                // Signal consumers to stop by adding one poison pill for each consumer
                for (int i = 0; i < numConsumers; i++) {
                    // The producer ran on this thread, so every submitted item is already queued
                    // ahead of these pills, and FIFO order lets consumers handle all items first.
                    // Each consumer stops after one pill, so exactly numConsumers pills stop them all.
                    queue.put(poisonPillSupplier.get());
                }
            } finally {
                // Shutdown the pool
                consumerPool.shutdown();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Wait for termination
        // Waits with no overall limit, printing a notice every 10 seconds while consumers are
        // still running.
        while (!consumerPool.awaitTermination(CONSUMER_TERMINATION_TIMEOUT, TimeUnit.SECONDS)) {
            System.out.println("Waiting for consumer threads to finish...");
        }
        System.out.println("All consumers have finished processing and terminated.");
    }

    /**
     * Allows producers to submit items to the queue.
     *
     * @param item The item to be added to the queue.
     */
    public void submit(T item) throws InterruptedException {
        queue.put(item); // Blocks if the queue is full
    }
}
