package pro.bradazo.carmonitor.logic;

// Используется для вычисления площади под кривой методом трапеций.
// Площадь пересчитывается динамически при добавлении каждой новой точки.
public class CumulativeIntegrator {
    private double sum = 0.0;
    private double curY = 0.0;
    private double curX = 0.0;
    private double prevY = 0.0;
    private double prevX = 0.0;

    // сбрасывает все значения
    public synchronized void reset() {
        curX = curY = prevX = prevY = sum = 0.0;
    }

    // добавляет очередную точку (x, y) для вычисления площади и пересчитывает площадь
    public synchronized void add(double i_x, double i_y) {
        prevX = curX;
        prevY = curY;
        curX = i_x;
        curY = i_y;

        // An x of 0.0 marks the first point, so sum starts at that y rather than at an area. A
        // real point at x 0.0 makes the following add restart the sum the same way.
        if (prevX == 0.0) {
            sum = curY;
        } else {
            // Trapezoid step: after (1, 2), adding (3, 4) gives 2 + (4 + 2) / 2 * 2 = 8. getSum
            // truncates toward zero, so 8.239 reads as 8.23.
            sum += ((curY + prevY) / 2.0) * (curX - prevX);
        }
    }

    // возвращает текущее значение площади
    // обрезает до целых сотых
    public synchronized double getSum() {return (int)(sum * 100) / 100.0;}

    // добавляет к текущей площади еще i_summand,
    public synchronized void appendSum(double i_summand) {sum += i_summand;}
}
