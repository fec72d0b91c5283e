package net.ralmelor.aprs;

/**
 * A positionless weather report (data type '_').
 */
public final class WeatherInfo extends PacketInfo
{
    WeatherInfo()
    {
    }
}
