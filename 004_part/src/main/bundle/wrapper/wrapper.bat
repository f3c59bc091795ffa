@echo off
rem Runs a Java program with the database engine on its class path and this installation's database
rem as the default one:  wrapper [java options] <class> [arguments]
java -Dinstall.root="%~dp0." -cp "%~dp0lib\fsjclasses.jar;%CLASSPATH%" %*
