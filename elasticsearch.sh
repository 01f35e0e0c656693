#!/bin/sh
# Starts Elasticsearch 6.8.23 on 127.0.0.1:9200 under target/ (sh elasticsearch.sh), or stops it (sh elasticsearch.sh stop).
cd "$(dirname "$0")" && dir=target/elasticsearch-6.8.23
if [ "$1" = stop ]; then
    [ -f target/es.pid ] || exit 0
    pid=$(cat target/es.pid) && rm target/es.pid && kill $pid 2>/dev/null
    while kill -0 $pid 2>/dev/null; do sleep 1; done
    exit 0
fi
curl -s 127.0.0.1:9200 >/dev/null && exit 0
[ -d $dir ] || mvn -q dependency:unpack -DoutputDirectory=target \
    -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:6.8.23:zip || exit 1
run=
if [ "$(id -u)" = 0 ]; then
    id elasticsearch >/dev/null 2>&1 || useradd -r elasticsearch || exit 1
    chown -R elasticsearch $dir && run="runuser -u elasticsearch --" && d=$PWD
    # the server's user must be able to reach the folder
    until $run test -x "$PWD" || [ "$d" = / ]; do chmod o+x "$d" && d=$(dirname "$d"); done
fi
ES_JAVA_OPTS="-XX:+IgnoreUnrecognizedVMOptions -Xms512m -Xmx512m" $run $dir/bin/elasticsearch \
    -Enetwork.host=127.0.0.1 -Ehttp.port=9200 -Ecluster.routing.allocation.disk.threshold_enabled=false \
    > target/es.log 2>&1 &
pid=$! && echo $pid > target/es.pid
for i in $(seq 120); do
    curl -s 127.0.0.1:9200 >/dev/null && exit 0
    kill -0 $pid 2>/dev/null && sleep 1 || break
done
echo "Elasticsearch did not start: see target/es.log" >&2 && exit 1
